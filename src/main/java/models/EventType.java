/*
 * Kinds of recorded event: no seats left, a user removed, and a user unblocked.
 */
package models;

public enum EventType {
    NO_MORE_SEATS,
    REBEL_USER_REMOVAL,
    REBEL_USER_UNBLOCK
}

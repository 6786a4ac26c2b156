/*
 * Tracking event that carries only the e-mail of an unblocked user.
 */
package com.talnolio.ls.dto.reporting;

public class UserUnblocked {

    public final String email;

    public UserUnblocked(String email) {
        this.email = email;
    }
}

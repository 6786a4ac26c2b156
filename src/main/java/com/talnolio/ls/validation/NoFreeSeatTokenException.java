package com.talnolio.ls.validation;

/**
 * The access token has no free seat.
 */
public class NoFreeSeatTokenException extends Exception {
}

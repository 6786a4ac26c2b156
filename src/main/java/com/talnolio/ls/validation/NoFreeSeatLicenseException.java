package com.talnolio.ls.validation;

/**
 * The license pool has no free seat.
 */
public class NoFreeSeatLicenseException extends Exception {
}

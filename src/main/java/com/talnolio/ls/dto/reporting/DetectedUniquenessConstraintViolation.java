package com.talnolio.ls.dto.reporting;

/**
 * A table in which rows were found that should be unique; set() records that it happened.
 */
public enum DetectedUniquenessConstraintViolation {

    REBEL_USER;

    private volatile boolean detected;

    public void set() {
        detected = true;
    }
}

package com.nortaren.ears.common;

/**
 * Thrown by native code when the licence refuses an operation.
 */
public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}

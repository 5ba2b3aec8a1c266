/*
 * Stand-in for the audio-identification SDK's licence error.
 */
package com.nortaren.audioid.framework;

public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}

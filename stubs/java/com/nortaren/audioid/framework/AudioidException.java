/*
 * Stand-in for the audio-identification SDK's error.
 */
package com.nortaren.audioid.framework;

public class AudioidException extends Exception {

    public AudioidException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the audio-identification SDK's entry point: hands out the one controller.
 */
package com.nortaren.audioid.framework;

public class IdentificationManager {

    public static IdentificationController sharedController() {
        return IdentificationControllerImpl.getInstance();
    }
}

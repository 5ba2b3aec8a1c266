/*
 * Stand-in for the audio-identification SDK's licensed components.
 */
package com.nortaren.audioid.framework;

public class LicenseComponent {

    public static int getExtractorId() {
        return 1;
    }

    public static int getRefdbId() {
        return 2;
    }

    public static int getPredatorId() {
        return 3;
    }

    public static class Info {
        final int id;
        final String code;

        public Info(int id, String code) {
            this.id = id;
            this.code = code;
        }
    }
}

/*
 * Stand-in for the audio-identification SDK's result: which reference matched, where, and how well.
 */
package com.nortaren.audioid.framework;

public class IdentifyResult {

    private final String id;
    private final long timestamp;
    private final int confidence;

    IdentifyResult(String id, long timestamp, int confidence) {
        this.id = id;
        this.timestamp = timestamp;
        this.confidence = confidence;
    }

    /** The hex id of the matched fingerprint. */
    public String getId() {
        return id;
    }

    /** The position in the reference, in ms, of the latest sample searched. */
    public long getTimestamp() {
        return timestamp;
    }

    /** 0 to 100. */
    public int getConfidence() {
        return confidence;
    }
}

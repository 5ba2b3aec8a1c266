/*
 * Stand-in for the audio-identification SDK's recorder: records mono 16-bit PCM from the microphone
 * (AudioRecord) on its own thread, at SearchController's default sample rate.
 */
package com.nortaren.audioid.framework;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

class SampleRecorder {

    interface Listener {
        void onRecorderInit(SampleRecorder sender, int sampleRate, int channels);
        /** Every chunk of granularityMs. */
        void onRecorderUpdate(SampleRecorder sender, short[] samples, int samplesCount);
        /** The audio gathered every queryDelayMs. */
        void onRecorded(SampleRecorder sender, short[] samples);
        /** The microphone can't be opened or read. */
        void onRecorderInitError(SampleRecorder sender);
    }

    private final int granularityMs;
    private final int queryDelayMs;
    private final Listener listener;
    private volatile boolean cancelled;

    SampleRecorder(int granularityMs, int queryDelayMs, Listener listener) {
        this.granularityMs = granularityMs;
        this.queryDelayMs = queryDelayMs;
        this.listener = listener;
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "SampleRecorder").start();
    }

    void cancel() {
        cancelled = true;
    }

    private void record() {
        int sampleRate = SearchController.DEFAULT_SAMPLE_RATE;
        int chunk = sampleRate * granularityMs / 1000;
        AudioRecord audioRecord = null;
        try {
            int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, chunk * 2));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("not initialized");
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            if (audioRecord != null) audioRecord.release();
            listener.onRecorderInitError(this);
            return;
        }
        listener.onRecorderInit(this, sampleRate, 1);

        short[] buffer = new short[chunk];
        short[] gathered = new short[sampleRate * queryDelayMs / 1000];
        int filled = 0;
        while (!cancelled) {
            int read = audioRecord.read(buffer, 0, chunk);
            if (read < 0) {
                listener.onRecorderInitError(this);
                break;
            }
            if (read == 0 || cancelled) continue;
            listener.onRecorderUpdate(this, Arrays.copyOf(buffer, read), read);
            for (int i = 0; i < read; ) {
                int n = Math.min(read - i, gathered.length - filled);
                System.arraycopy(buffer, i, gathered, filled, n);
                filled += n;
                i += n;
                if (filled == gathered.length) {
                    listener.onRecorded(this, gathered.clone());
                    filled = 0;
                }
            }
        }
        audioRecord.stop();
        audioRecord.release();
    }
}

/*
 * Stand-in for the audio-identification SDK's matcher (the SDK and its native library can't be had
 * here). It matches plainly and deterministically: the short-frame log-energy envelope of the latest
 * queryDuration ms of pushed audio is compared, by normalised correlation at every frame offset,
 * with the envelope of each reference in the database.
 *
 * Fingerprint file (.fpr) of this stand-in: a first line with the hex id, then the reference audio
 * as 16-bit little-endian mono PCM at DEFAULT_SAMPLE_RATE.
 */
package com.nortaren.audioid.framework;

import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.nortaren.audioid.framework.IdentificationController.SolutionType;

class SearchController {

    static final int DEFAULT_SAMPLE_RATE = 8000;
    static final int FRAME_MS = 20;
    static final int NOTHING_TO_SEARCH = -2;
    static final int NOT_AVAILABLE = -3;

    interface Listener {
        void onSearchError(String error, Integer code, SolutionType solutionType);
        void onSearchResult(ArrayList<IdentifyResult> result, long durationMs, SolutionType solutionType);
    }

    private Listener listener;
    private int queryDuration = 3000;
    private int sampleRate = DEFAULT_SAMPLE_RATE;
    private int confidenceThreshold = 60;
    private boolean useOverlap = true;
    private short maxThreads = 1;

    private final EnumSet<SolutionType> searchers = EnumSet.noneOf(SolutionType.class);
    private final Map<String, double[]> refDb = Collections.synchronizedMap(new LinkedHashMap<String, double[]>());
    private short[] gathered = new short[0];
    private ExecutorService executor;

    void setListener(Listener listener) {
        this.listener = listener;
    }

    int getQueryDuration() { return queryDuration; }
    synchronized void setQueryDuration(int queryDuration) { this.queryDuration = queryDuration; }
    int getSampleRate() { return sampleRate; }
    synchronized void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }
    int getConfidenceThreshold() { return confidenceThreshold; }
    void setConfidenceThreshold(int confidenceThreshold) { this.confidenceThreshold = confidenceThreshold; }
    boolean useOverlap() { return useOverlap; }
    void setUseOverlap(boolean useOverlap) { this.useOverlap = useOverlap; }
    short getMaxThreads() { return maxThreads; }

    synchronized void setMaxThreads(short maxThreads) {
        this.maxThreads = maxThreads;
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    synchronized void addSearcherForProductType(EnumSet<SolutionType> solutionType, Bundle params) throws AudioidException {
        if (solutionType == null || solutionType.isEmpty()) throw new AudioidException("no solution type given");
        searchers.addAll(solutionType);
    }

    synchronized void removeSearcherForProductType(EnumSet<SolutionType> solutionType) {
        searchers.removeAll(solutionType);
    }

    synchronized boolean hasSearcherOfType(EnumSet<SolutionType> solutionType) {
        return !solutionType.isEmpty() && searchers.containsAll(solutionType);
    }

    synchronized boolean hasSearcher() {
        return !searchers.isEmpty();
    }

    /** Reads the hex id from the file's first line. */
    void addFingerprintToRefDb(String file) throws AudioidException {
        byte[] content = readFile(file);
        refDb.put(new String(content, 0, firstLineEnd(content)).trim(), envelopeOfFile(content));
    }

    void addFingerprintToRefDb(String file, String hexId) throws AudioidException {
        refDb.put(hexId, envelopeOfFile(readFile(file)));
    }

    void removeFingerprintFromRefDb(String hexId) {
        refDb.remove(hexId);
    }

    long getRefDbCount() {
        return refDb.size();
    }

    /** Drops the audio gathered so far. */
    synchronized void reset() {
        gathered = new short[0];
    }

    synchronized void destroy() {
        reset();
        refDb.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Gathers samples until queryDuration ms are there, then searches the latest queryDuration ms.
     * With overlap every later push searches the sliding window again; without, the next window
     * starts anew.
     */
    synchronized void pushSamples(short[] samples) {
        int window = (int) ((long) sampleRate * queryDuration / 1000);
        short[] all = Arrays.copyOf(gathered, gathered.length + samples.length);
        System.arraycopy(samples, 0, all, gathered.length, samples.length);
        gathered = all.length > window ? Arrays.copyOfRange(all, all.length - window, all.length) : all;
        if (gathered.length < window) return;

        final short[] query = gathered;
        final int frame = sampleRate * FRAME_MS / 1000;
        final EnumSet<SolutionType> types = EnumSet.copyOf(searchers);
        if (!useOverlap) gathered = new short[0];
        if (executor == null) executor = Executors.newFixedThreadPool(maxThreads);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                search(query, frame, types);
            }
        });
    }

    private void search(short[] query, int frame, EnumSet<SolutionType> types) {
        long start = System.currentTimeMillis();
        for (SolutionType type : types) {
            if (type != SolutionType.InApp) {
                notifyError("solution not available on this device", NOT_AVAILABLE, type);
            } else if (refDb.isEmpty()) {
                notifyError("no fingerprints in reference db", NOTHING_TO_SEARCH, type);
            } else {
                ArrayList<IdentifyResult> results = match(envelope(query, 0, query.length, frame));
                Listener l = listener;
                if (l != null) l.onSearchResult(results, System.currentTimeMillis() - start, type);
            }
        }
    }

    private void notifyError(String error, int code, SolutionType type) {
        Listener l = listener;
        if (l != null) l.onSearchError(error, code, type);
    }

    /** The references whose best score reaches the threshold, best first. */
    private ArrayList<IdentifyResult> match(double[] query) {
        ArrayList<IdentifyResult> results = new ArrayList<>();
        Map<String, double[]> refs;
        synchronized (refDb) {
            refs = new LinkedHashMap<>(refDb);
        }
        for (Map.Entry<String, double[]> ref : refs.entrySet()) {
            double[] reference = ref.getValue();
            double best = 0;
            int bestOffset = -1;
            for (int offset = 0; offset + query.length <= reference.length; offset++) {
                double score = correlation(query, reference, offset);
                if (score > best) {
                    best = score;
                    bestOffset = offset;
                }
            }
            int confidence = (int) Math.round(best * 100);
            if (bestOffset >= 0 && confidence >= confidenceThreshold) {
                results.add(new IdentifyResult(ref.getKey(), (long) (bestOffset + query.length) * FRAME_MS, confidence));
            }
        }
        Collections.sort(results, new Comparator<IdentifyResult>() {
            @Override
            public int compare(IdentifyResult a, IdentifyResult b) {
                return b.getConfidence() - a.getConfidence();
            }
        });
        return results;
    }

    /** Pearson correlation of a with b[offset ...]; 0 when either is flat. */
    private static double correlation(double[] a, double[] b, int offset) {
        int n = a.length;
        double meanA = 0, meanB = 0;
        for (int i = 0; i < n; i++) {
            meanA += a[i];
            meanB += b[offset + i];
        }
        meanA /= n;
        meanB /= n;
        double cov = 0, varA = 0, varB = 0;
        for (int i = 0; i < n; i++) {
            double da = a[i] - meanA, db = b[offset + i] - meanB;
            cov += da * db;
            varA += da * da;
            varB += db * db;
        }
        return varA == 0 || varB == 0 ? 0 : cov / Math.sqrt(varA * varB);
    }

    /** log10 of the mean energy (plus one) of each whole frame. */
    private static double[] envelope(short[] samples, int from, int count, int frame) {
        double[] envelope = new double[count / frame];
        for (int f = 0; f < envelope.length; f++) {
            double energy = 0;
            for (int i = from + f * frame; i < from + (f + 1) * frame; i++) {
                energy += (double) samples[i] * samples[i];
            }
            envelope[f] = Math.log10(energy / frame + 1);
        }
        return envelope;
    }

    private static double[] envelopeOfFile(byte[] content) {
        int start = firstLineEnd(content) + 1;
        short[] pcm = new short[Math.max(0, content.length - start) / 2];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) ((content[start + 2 * i] & 0xff) | (content[start + 2 * i + 1] << 8));
        }
        return envelope(pcm, 0, pcm.length, DEFAULT_SAMPLE_RATE * FRAME_MS / 1000);
    }

    private static int firstLineEnd(byte[] content) {
        for (int i = 0; i < content.length; i++) {
            if (content[i] == '\n') return i;
        }
        return content.length;
    }

    private static byte[] readFile(String file) throws AudioidException {
        try {
            return Files.readAllBytes(new File(file).toPath());
        } catch (IOException e) {
            throw new AudioidException("fingerprint not readable: " + file);
        }
    }
}

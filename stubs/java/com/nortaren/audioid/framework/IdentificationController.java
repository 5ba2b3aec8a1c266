/*
 * Stand-in for the audio-identification SDK's controller interface (the SDK can't be had here);
 * IdentificationControllerImpl implements it.
 */
package com.nortaren.audioid.framework;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public interface IdentificationController {

    enum SolutionType { InApp, CDS, AMS }

    int getQueryDelay();
    void setQueryDelay(int queryDelay);
    boolean isRecording();
    void setListener(ControllerEvents messageReceiver);
    int getQueryDuration();
    void setQueryDuration(int queryDuration);
    int getSampleRate();
    void setSampleRate(int sampleRate);
    int getConfidenceThreshold();
    void setConfidenceThreshold(int confidenceThreshold);
    long getRefDbCount();
    boolean useOverlap();
    void setUseOverlap(boolean useOverlap);
    short getMaxThreads();
    void setMaxThreads(short maxThreads);
    String getVersion();
    void registerLicense(Context context, String licenseFile, List<LicenseComponent.Info> licInfos, String licAdd) throws LicenseException;
    void deregisterLicense();
    void addSearcherForSolutionType(EnumSet<SolutionType> solutionType, Bundle params) throws AudioidException;
    void removeSearcherForSolutionType(EnumSet<SolutionType> solutionType);
    boolean hasSearcherOfType(EnumSet<SolutionType> solutionType);
    void addFingerprintToRefDb(String file) throws AudioidException;
    void addFingerprintToRefDb(String file, String hexId) throws AudioidException;
    void removeFingerprintFromRefDb(String hexId) throws AudioidException;
    void destroy();
    void startIdentification() throws AudioidException;
    void stopIdentification();
    void pushSamples(short[] samples) throws AudioidException;

    /**
     * The controller's events; each does nothing unless overridden.
     */
    abstract class ControllerEvents {
        protected void audioBufferFull(short[] samples) {
        }

        protected void audioBufferDidOverflow() {
        }

        protected void audioLevelDidChange(double level) {
        }

        protected void identificationDidFail(SolutionType solutionType, String errorString, Integer status) {
        }

        protected void identifiedResult(SolutionType solutionType, ArrayList<IdentifyResult> identifyResult, long searchDurationMs) {
        }
    }
}

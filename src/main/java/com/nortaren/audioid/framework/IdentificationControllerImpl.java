/*
 * Coordinates audio identification as a singleton that owns a SampleRecorder for capture and
 * lazily creates one SearchController, which holds the searchers, settings and reference
 * fingerprints. Recorded buffers flow from the recorder callbacks into the search controller.
 * Search results and errors come back through SearchController.Listener and go on to the single
 * ControllerEvents listener. At least one searcher must be added before startIdentification, and
 * while the internal recorder runs, pushSamples rejects samples from outside. The listener and the
 * search controller live in static fields; destroy drops the search controller, so the next call
 * creates a new one.
 */
package com.nortaren.audioid.framework;

import android.content.Context;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/*
 * Class for controlling the whole identification process.
 * Access via getInstance().
 *
 * @usage
 * 1. Create instance via getInstance().
 * 2. Register listener via setListener() to get event callbacks.
 * 3. registerLicense().
 * 4. addSearcherForSolutionType() for each solution type.
 * 5. Call startIdentification() to start the identification process.
 * 6a. On results, we will get informed by the listener passed earlier.
 * 6b. Here, the audioBufferFull callback will also get called with each samples buffer recorded.
 * 7. If all desired product types returned a result, stopIdentification() should be called which will stop the identification process.
 *
 */
class IdentificationControllerImpl implements IdentificationController, SearchController.Listener, SampleRecorder.Listener {

	// The version of the interfaces the implementation implements.
	private String VERSION = "1.1.1";

	// Members:
	private static IdentificationControllerImpl	ourInstance = new IdentificationControllerImpl();
	/**
	 * Held statically and never cleared by destroy, so a listener set once keeps receiving events
	 * across later starts; while it is null, every callback below drops its event.
	 */
	private static IdentificationController.ControllerEvents events = null;

	/**
	 * Read only when startIdentification builds a SampleRecorder, so a change takes effect at the
	 * next start, not during a running identification.
	 */
	private int		queryDelay			= 1000;			// identification query delays in milliseconds
	/**
	 * Fixed here and passed with queryDelay to each new SampleRecorder; nothing in this class
	 * changes it.
	 */
	private int		recordingGranularity= 570;			// recording granularity (in milliseconds). A value of X means that we get new samples approx. every X ms.

	/**
	 * Set true just before the recorder starts and false on stop; pushSamples checks it so outside
	 * samples never mix with recorded ones.
	 */
	private boolean        isRecording   	= false;		// current recording state
	private SampleRecorder recorder     	= null;			// SampleRecorder instance

	static { // Load the shared library.
		// Runs once when the class is initialized, after ourInstance is built because static
		// initializers run in text order; a missing library makes that first use fail with
		// UnsatisfiedLinkError.
		System.loadLibrary("audioid");
	}
	/*
	 * getInstance.
	 *
	 * @return the only instance of this class as per the singleton pattern.
	 */
	public static IdentificationControllerImpl getInstance() { return ourInstance; }

	/*
	 * Private constructor (singleton).
	 */
	private IdentificationControllerImpl() {
	}

	private static SearchController					searchController  = null;
	/**
	 * Creates the search controller on first use and registers this object as its listener, so
	 * every getter and setter below, even a plain read, brings one into being; after destroy sets
	 * the field to null, the next call creates a new instance.
	 */
	private                 SearchController getSearchController() {
		if(searchController==null) {
			searchController  = new SearchController();
			searchController.setListener(this);
		}
		return searchController;
	}

	/*
	 * getQueryDelay.
	 *
	 * @return the identification query delay in milliseconds
	 */
	@Override
	public int getQueryDelay() { return queryDelay; }

	/*
	 * setQueryDelay.
	 *
	 * @param queryDelay the identification query delay in milliseconds
	 */
	@Override
	public void setQueryDelay(int queryDelay) { this.queryDelay = queryDelay; }

	@Override
	public  boolean isRecording() { return isRecording; }

	/*
	 * SetListener.
	 *
	 * Register listener for controller events
	 */
	@Override
	public void setListener(ControllerEvents messageReceiver) {
		events = messageReceiver;
	}

	/*
	 * @see IdentificationController#getQueryDuration
	 */
	@Override
	public int getQueryDuration() {
		return getSearchController().getQueryDuration();
	}
	/*
	 * @see IdentificationController#setQueryDuration
	 */
	@Override
	public void setQueryDuration(int queryDuration) {
		getSearchController().setQueryDuration(queryDuration);
	}

	@Override
	public int getSampleRate() {
		return getSearchController().getSampleRate();
	}
	/*
	 * @see IdentificationController#setSampleRate
	 */
	@Override
	public void setSampleRate(int sampleRate) {
		getSearchController().setSampleRate(sampleRate);
	}

	@Override
	public int getConfidenceThreshold() {
		return getSearchController().getConfidenceThreshold();
	}
	/*
	 * @see IdentificationController#setConfidenceThreshold
	 */
	@Override
	public void setConfidenceThreshold(int confidenceThreshold) {
		getSearchController().setConfidenceThreshold(confidenceThreshold);
	}

	@Override
	public  long getRefDbCount()  {
		return getSearchController().getRefDbCount();
	}

	@Override
	public boolean useOverlap() {
		return getSearchController().useOverlap();
	}
	@Override
	public void setUseOverlap(boolean useOverlap) {
		getSearchController().setUseOverlap(useOverlap);
	}

	@Override
	public short getMaxThreads() {
		return getSearchController().getMaxThreads();
	}
	@Override
	public void setMaxThreads(short maxThreads) {
		getSearchController().setMaxThreads(maxThreads);
	}
	/*
	 * @see IdentificationController#getVersion
	 */
	@Override
	public String getVersion() {
		return VERSION;
	}


	/*
	 * @see IdentificationController#registerLicense
	 */
	@Override
	public void registerLicense(Context context, String lic_mfna, List<LicenseComponent.Info> licInfos, String licAdd) throws LicenseException {
		// The lic_mfna argument is used as a file path: the file is opened, converted to the
		// license string, and that string replaces the parameter; the base license is registered
		// before the components, and a missing file stops here with LicenseException.
		lic_mfna = License.getLicenseString(readLicenseFromFile(lic_mfna));
		License.register(context, lic_mfna, licAdd);
		License.registerComponents(licInfos);
	}
	/*
	 * @see IdentificationController#deregisterLicense
	 */
	@Override
	public void deregisterLicense() { License.deregister(); }


	/*
	 * @see IdentificationController#addSearcherForSolutionType
	 */
	@Override
	public void addSearcherForSolutionType(EnumSet<IdentificationController.SolutionType> solutionType, Bundle params) throws AudioidException {
		getSearchController().addSearcherForProductType(solutionType, params);
	}

	/*
	 * @see IdentificationController#removeSearcherForSolutionType
	 */
	@Override
	public void  removeSearcherForSolutionType(EnumSet<IdentificationController.SolutionType> solutionType) {
		getSearchController().removeSearcherForProductType(solutionType);
	}

	/*
	 * @see IdentificationController#hasSearcherOfType
	 */
	@Override
	public boolean hasSearcherOfType(EnumSet<IdentificationController.SolutionType> solutionType) {
		return getSearchController().hasSearcherOfType(solutionType);
	}


	@Override
	public void addFingerprintToRefDb(String file) throws AudioidException {
		getSearchController().addFingerprintToRefDb(file);
	}

	@Override
	public void addFingerprintToRefDb(String file, String hexId) throws AudioidException {
		getSearchController().addFingerprintToRefDb(file,hexId);
	}

	@Override
	public void removeFingerprintFromRefDb(String hexId) throws AudioidException {
		getSearchController().removeFingerprintFromRefDb(hexId);
	}

	/*
	 * @see IdentificationController#destroy
	 */
	@Override
	public void destroy() {
		// Stops recording first, while searchController may still be set, then destroys and drops
		// the search controller and deregisters the license; the listener in events is kept.
		stopIdentification();

		if(searchController!=null){
			searchController.destroy();
			searchController = null;
		}
		License.deregister();
	}

	/*
	 * @see IdentificationController#startIdentification
	 */
	@Override
	public void startIdentification() throws AudioidException {
		// Without a searcher there is nothing to feed, so start is refused before any recorder is
		// created.
		if (!getSearchController().hasSearcher()) throw new AudioidException("no searcher added");

		// A recorder from an earlier start is cancelled so two never feed the search controller at
		// once; each start builds a new one with the current queryDelay.
		if (recorder!=null) recorder.cancel();
		recorder = new SampleRecorder(recordingGranularity, queryDelay, this);
		if (recorder==null) throw new AudioidException("Instantiation of SampleRecorder failed");

		// The reset comes before isRecording is set and the recorder starts, so buffers from the
		// new recording arrive only after it.
		getSearchController().reset();
		isRecording = true;
		recorder.start();
	}

	/*
	 * @see IdentificationController#stopIdentification
	 */
	@Override
	public void stopIdentification() {
		// The cancelled recorder stays in the field until the next start replaces it; calling this
		// with no search controller creates one through getSearchController.
		if (recorder!=null) recorder.cancel();
		isRecording = false;
		getSearchController().reset();
	}

	/*
	 * @see IdentificationController#pushSamples
	 */
	@Override
	public void pushSamples(short[] samples) throws AudioidException {
		// Outside samples are accepted only while the internal recorder is off, so the two sources
		// never interleave.
		if (isRecording) throw new AudioidException("internal recording running");
		getSearchController().pushSamples(samples);
	}

	/*
	 * @see SampleRecorder#Listener#onRecorderInit
	 */ 
	@Override
	public void onRecorderInit(SampleRecorder sender, int sampleRate, int channels) {
	}

	/*
	 * @see SampleRecorder#Listener#onRecorderUpdate
	 */ 
	@Override
	public void onRecorderUpdate(SampleRecorder sender, short[] samples, int samplesCount) {
		if(events != null){
			double audioLevel = 0;
			for (short sample : samples) {
				audioLevel += sample * sample;
			}
			// Sums the squares, takes the root and divides by the buffer length, with a floor of 1
			// so the logarithm is never negative. Example: 1000 samples of value 1000 sum to 1e9,
			// root about 31623, divided by 1000 about 31.6, log10 about 1.5, divided by 3 about
			// 0.5; silence gives 0.
			audioLevel = Math.max(1, Math.sqrt(audioLevel) / samples.length);
			audioLevel = Math.log10(audioLevel)/3.0;
			events.audioLevelDidChange(audioLevel);
		}
	}

	/*
	 * @see SampleRecorder#Listener#onRecorded
	 */ 
	@Override
	public void onRecorded(SampleRecorder sender, short[] samples) {
		// Each full buffer goes to the search controller before the listener sees it, whether or
		// not a listener is set.
		getSearchController().pushSamples(samples);
		if(events != null) {
			events.audioBufferFull(samples);
		}
	}

	/*
	 * @see SampleRecorder#Listener#onRecorderInitError
	 */ 
	@Override
	public void onRecorderInitError(SampleRecorder sender) {
		stopIdentification();

        if(events != null) {
            // Failure is reported once per solution type that has a searcher, in the order InApp,
            // CDS, AMS, each with code -1; stopIdentification above has already cleared
            // isRecording.
            EnumSet<SolutionType> l_cds = EnumSet.of(SolutionType.CDS);
            EnumSet<SolutionType> l_ams = EnumSet.of(SolutionType.AMS);
            EnumSet<SolutionType> l_inapp = EnumSet.of(SolutionType.InApp);

            if(getSearchController().hasSearcherOfType(l_inapp))
                events.identificationDidFail(SolutionType.InApp, "recorder initialization failed", -1);
            if(getSearchController().hasSearcherOfType(l_cds))
                events.identificationDidFail(SolutionType.CDS, "recorder initialization failed", -1);
            if(getSearchController().hasSearcherOfType(l_ams))
                events.identificationDidFail(SolutionType.AMS, "recorder initialization failed", -1);
        }
	}

	/*
	 * @see SearchController.Listener#onSearchError
	 */ 
	@Override
	public void onSearchError(String e, Integer code, SolutionType solutionType) {
		// Message, code and solution type from the search controller are passed on unchanged.
		if(events != null) events.identificationDidFail(solutionType, e, code);
	}

	/*
	 * @see SearchController.Listener#onSearchResult
	 */ 
	@Override
	public void onSearchResult(ArrayList<IdentifyResult> result, long duration, SolutionType solutionType) {
		// Result list and duration are passed on unchanged, tagged with the solution type that
		// produced them.
		if(events != null) events.identifiedResult(solutionType, result, duration);
	}

	/*
	 * readLicenseFromFile
	 *
	 * @param license file path
	 * @throws LicenseException
	 * @return license InputStream
	 */
	private InputStream readLicenseFromFile(String lic_filename) throws LicenseException {
		InputStream is;
		// FileNotFoundException is an IOException, so any failure to open becomes a
		// LicenseException without the cause; the opened stream goes to License.getLicenseString.
		try {
			is = new FileInputStream(lic_filename);
		} catch (IOException e) { throw new LicenseException("license file not found"); }
		return is;
	}
}

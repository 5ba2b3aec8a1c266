/*
 * Exercises the shared IdentificationController directly, without the app. It covers searcher and
 * reference-db bookkeeping, a refused licence, searches of pushed samples under given settings,
 * and recording's refusal of pushed samples. Each result list reaches the test through a
 * listener-fed queue, and the controller is destroyed after each test so the shared instance
 * starts empty.
 */
package pt.impresa.sic.agarraamusica;

import static org.junit.Assert.*;
import static pt.impresa.sic.agarraamusica.AppTestRunner.*;

import android.os.Bundle;

import com.nortaren.audioid.framework.*;
import com.nortaren.audioid.framework.IdentificationController.SolutionType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.*;
import java.util.concurrent.*;

import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class IdentificationControllerTest {

    private static final String FINGERPRINTS = new File(StandInServer.DEFAULT_ROOT, "static/fingerprints/").getAbsolutePath();
    private final IdentificationController controller = IdentificationManager.sharedController();
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Before
    public void listen() {
        controller.setListener(new IdentificationController.ControllerEvents() {
            @Override
            protected void identifiedResult(SolutionType solutionType, ArrayList<IdentifyResult> results, long searchDurationMs) {
                // Results are queued so the test can wait for one with a timeout.
                events.add(results);
            }
        });
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    @Test
    public void referenceDbSearchersAndLicence() throws Exception {
        EnumSet<SolutionType> inApp = EnumSet.of(SolutionType.InApp);
        // With no searcher added, starting identification must throw.
        assertThrows(AudioidException.class, controller::startIdentification);
        controller.addSearcherForSolutionType(inApp, new Bundle());
        assertTrue(controller.hasSearcherOfType(inApp));
        assertFalse(controller.hasSearcherOfType(EnumSet.of(SolutionType.CDS)));
        controller.removeSearcherForSolutionType(inApp);
        assertFalse(controller.hasSearcherOfType(inApp));

        controller.addFingerprintToRefDb(FINGERPRINTS + "/radio-song.fpr");
        // The second file is added under the id abcd, so it can later be removed by that id.
        controller.addFingerprintToRefDb(FINGERPRINTS + "/chorus-song.fpr", "abcd");
        assertEquals(2, controller.getRefDbCount());
        controller.removeFingerprintFromRefDb("abcd");
        assertEquals(1, controller.getRefDbCount());
        // A fingerprint file given as the licence must be refused.
        assertThrows(LicenseException.class, () -> controller.registerLicense(RuntimeEnvironment.getApplication(),
                FINGERPRINTS + "/radio-song.fpr", new ArrayList<>(), "user"));
    }

    @Test
    public void pushedSamplesAreSearchedWithTheSettingsGiven() throws Exception {
        controller.addSearcherForSolutionType(EnumSet.of(SolutionType.InApp), new Bundle());
        controller.addFingerprintToRefDb(FINGERPRINTS + "/radio-song.fpr");
        controller.addFingerprintToRefDb(FINGERPRINTS + "/chorus-song.fpr");
        controller.setConfidenceThreshold(0);
        controller.setQueryDuration(2000);
        controller.setSampleRate(4000);
        controller.setUseOverlap(false);
        short[] chorus = reference("chorus-song.fpr", 0.5, 2.5);
        // Reference audio is read at 8000 samples a second and the setting is 4000, so every
        // second sample is kept: 16000 samples from 0.5 s to 2.5 s become 8000, exactly one 2000
        // ms query.
        short[] halfRate = new short[chorus.length / 2];
        for (int i = 0; i < halfRate.length; i++) halfRate[i] = chorus[2 * i];
        controller.pushSamples(halfRate);
        ArrayList<?> results = (ArrayList<?>) events.poll(5, TimeUnit.SECONDS);
        IdentifyResult best = (IdentifyResult) results.get(0);
        assertEquals("7b04e6d8", best.getId());
        // The expected timestamp is 2500, where the pushed clip ends in the song, within 40 ms.
        // With threshold 0, the other fingerprint is listed too, with lower confidence.
        assertEquals(2500, best.getTimestamp(), 40);
        assertTrue(best.getConfidence() > ((IdentifyResult) results.get(1)).getConfidence());

        controller.pushSamples(new short[100]);
        // 100 samples fall far short of the 8000 a query needs, so nothing is reported within 300
        // ms.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        controller.setConfidenceThreshold(101);
        controller.pushSamples(halfRate);
        // At threshold 101 no hit passes, so the same clip yields an empty list rather than no
        // callback.
        assertTrue(((ArrayList<?>) events.poll(5, TimeUnit.SECONDS)).isEmpty());
    }

    @Test
    public void recordingRefusesPushedSamplesUntilDestroyed() throws Exception {
        // The microphone hears only silence, so recording runs without finding anything.
        hear(new short[0]);
        controller.addSearcherForSolutionType(EnumSet.of(SolutionType.InApp), new Bundle());
        controller.addFingerprintToRefDb(FINGERPRINTS + "/radio-song.fpr");
        controller.startIdentification();
        assertTrue(controller.isRecording());
        assertThrows(AudioidException.class, () -> controller.pushSamples(new short[10]));
        controller.destroy();
        assertFalse(controller.isRecording());
        // destroy also stops recording and empties the reference db.
        assertEquals(0, controller.getRefDbCount());
    }
}

/*
 * Checks the audio-sync path end to end through MainActivity. Fingerprint files named in the
 * config are downloaded once, and cache files it no longer lists are deleted. Heard audio that
 * matches a cached fingerprint reaches the page as audio-sync-ping events until stopped, while
 * unknown audio gives no ping and engine failures show a toast. The controller is one shared
 * instance, so it is destroyed after each test.
 */
package pt.impresa.sic.agarraamusica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.impresa.sic.agarraamusica.AppTestRunner.*;

import android.Manifest;
import android.media.AudioRecord;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nortaren.audioid.framework.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class AudioSyncTest {

    private static final String RADIO_SONG = "https://apps.config.example/static/fingerprints/radio-song.fpr";
    private final IdentificationController controller = IdentificationManager.sharedController();

    @After
    public void stopListening() {
        controller.destroy();
    }

    @Test
    public void fingerprintsAreDownloadedOnceAndUnlistedOnesDeleted() throws Exception {
        MainActivity activity = launch().get();
        // Cache files are named by the hashCode of their URL plus .fpr. A size over 8000 bytes
        // shows that more than a stub arrived.
        File cached = new File(activity.getCacheDir(), RADIO_SONG.hashCode() + ".fpr");
        assertTrue(Files.readAllBytes(cached.toPath()).length > 8000);
        File unlisted = new File(activity.getCacheDir(), "12345.fpr");
        assertTrue(unlisted.createNewFile());
        // Requests made before the second launch are counted, so only that launch's requests are
        // checked: an already cached fingerprint must not be fetched again.
        int fetched = StandInServer.requests.size();
        launch();
        assertFalse(unlisted.exists());
        assertTrue(cached.exists());
        for (String request : StandInServer.requests.subList(fetched, StandInServer.requests.size())) {
            assertFalse(request, request.contains("/fingerprints/"));
        }

        // A local server that sends a 200 with unknown length, writes 10 bytes and then fails, so
        // the download breaks mid-body.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            throw new IOException();
        });
        cut.start();
        String partial = "http://127.0.0.1:" + cut.getAddress().getPort() + "/cut.fpr";
        // The config now points that entry at the breaking server. The default root is served
        // again before the assert, so later tests get the normal config, and no cache file may
        // remain from the broken download.
        serve(config("config-prod.json").replace(RADIO_SONG, partial));
        launch();
        StandInServer.serve(StandInServer.DEFAULT_ROOT);
        assertFalse(new File(activity.getCacheDir(), partial.hashCode() + ".fpr").exists());
    }

    @Test
    public void heardBroadcastIsPingedToThePageUntilStopped() throws Exception {
        MainActivity activity = listening();
        hear(reference("radio-song.fpr", 1.0, 4.0));
        bridge(activity, "audiosyncStart", "{}");
        waitFor(() -> !logged(activity, "\"audio-sync-ping\"").isEmpty());
        String ping = logged(activity, "MercuryBridge._bridge('event',{\"eventName\":\"audio-sync-ping\"").get(0);
        // The text after the prefix starts with a comma and ends with '})'. Dropping the first and
        // last characters and prepending '{' leaves a JSON object whose payload array holds the
        // hits.
        JsonObject hit = new JsonParser().parse("{" + ping.substring(1, ping.length() - 1)).getAsJsonObject()
                .getAsJsonArray("payload").get(0).getAsJsonObject();
        assertEquals("5f3a9c21", hit.get("id").getAsString());
        // Audio was heard from 1.0 s to 4.0 s of the song, so the hit's timestamp is expected at
        // 4000 ms, where the clip ends, within 40 ms.
        assertEquals(4000, hit.get("timestamp").getAsLong(), 40);
        assertTrue(hit.get("confidence").getAsInt() >= controller.getConfidenceThreshold());

        bridge(activity, "audiosyncStop", "{}");
        // Stopping through the bridge must end recording and tell the page. Further down, a page
        // that finishes loading must also stop a running sync.
        assertFalse(controller.isRecording());
        assertEquals("MercuryBridge._bridge('event',{\"eventName\":\"audio-sync-stopped\"})", last(activity));
        bridge(activity, "audiosyncStart", "{}");
        assertTrue(controller.isRecording());
        finishPage(activity);
        assertFalse(controller.isRecording());
    }

    @Test
    public void unknownAudioIsNotPingedAndFailuresShowAToast() throws Exception {
        MainActivity activity = listening();
        Random random = new Random(7);
        short[] noise = new short[24000];
        // Seeded Gaussian noise of 24000 samples, three seconds at 8000 a second, so runs repeat
        // exactly and nothing should match.
        for (int i = 0; i < noise.length; i++) noise[i] = (short) (random.nextGaussian() * 3000);
        hear(noise);
        bridge(activity, "audiosyncStart", "{}");
        // A searching line with no ping shows the noise was searched and rejected, not merely not
        // reached yet.
        waitFor(() -> !logged(activity, "MainActivity searching").isEmpty());
        assertTrue(logged(activity, "\"audio-sync-ping\"").isEmpty());
        activity.stopSync();

        // Removing both ids is expected to leave nothing to match against, which the next start
        // reports as a toast with code -2.
        controller.removeFingerprintFromRefDb("5f3a9c21");
        controller.removeFingerprintFromRefDb("7b04e6d8");
        hear(noise);
        activity.startSync();
        waitFor(() -> "InApp: no fingerprints in reference db (-2)".equals(ShadowToast.getTextOfLatestToast()));
        activity.stopSync();

        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read fails, which the app is expected to report as a recorder
                // initialization failure without staying in recording.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        activity.startSync();
        waitFor(() -> "InApp: recorder initialization failed (-1)".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(controller.isRecording());
    }

    /** The app after launch, behind the licence: the searcher and cached fingerprints added as it would. */
    private MainActivity listening() throws Exception {
        MainActivity activity = launch().get();
        // The microphone permission is granted last, so startSync isn't held up by a permission
        // prompt.
        controller.addSearcherForSolutionType(EnumSet.of(IdentificationController.SolutionType.InApp), new Bundle());
        for (File file : activity.getCacheDir().listFiles()) {
            if (file.getName().endsWith(".fpr")) controller.addFingerprintToRefDb(file.getAbsolutePath());
        }
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return activity;
    }
}

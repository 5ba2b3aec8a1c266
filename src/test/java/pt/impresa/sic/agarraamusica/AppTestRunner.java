/*
 * Shared helpers for the app tests. They launch MainActivity against StandInServer, drive the main
 * looper and the config worker, act as the page and as the microphone, and read MLog's log file to
 * see what the app did. serve swaps what the server answers, and reference cuts audio straight out
 * of fingerprint files. Most helpers idle the main looper after acting, so callers see the app's
 * reaction at once.
 */
package pt.impresa.sic.agarraamusica;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.ThreadTools;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * Runs the app under Robolectric with the stand-in server kept outside the sandbox (one server and
 * one https routing per JVM), and plays the phone's part: loopers, the page, the microphone.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes under standin load outside the per-test sandbox class loader, so StandInServer's
        // static state, such as its requests list, is shared by all tests instead of being
        // reloaded for each one.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin").build();
    }

    /** Starts the server and MainActivity, then runs until the config load is answered. */
    static ActivityController<MainActivity> launch() throws Exception {
        StandInServer.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Lets the config worker finish, then runs what it posted to the main thread. */
    static void settle() throws Exception {
        // An empty task queued behind the config load finishes only after the tasks before it,
        // given the in-order worker that LibraryTest checks. The 20-second bound turns a hang into
        // a TimeoutException.
        ThreadTools.getWorker().submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Only after that are the callbacks the worker posted to the main thread run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /** The activity's fragment of this type, or null. */
    static <T> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    static void finishPage(MainActivity activity) {
        WebView webView = webView(activity);
        // Reports the page finished for the URL the activity loaded last, then runs whatever the
        // client posted in response.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page calls window.Android.method(json). */
    static Object bridge(MainActivity activity, String method, String json) throws Exception {
        // Fetches the object registered under the name Android and calls its public one-String
        // method by reflection, as the page's JavaScript would. setAccessible lets the call work
        // even when the object's class isn't public.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("Android");
        Method call = bridge.getClass().getMethod(method, String.class);
        call.setAccessible(true);
        Object result = call.invoke(bridge, json);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** What follows marker in each line that MLog wrote to its log file so far. */
    static List<String> logged(MainActivity activity, String marker) throws Exception {
        List<String> found = new ArrayList<>();
        File log = new File(MLog.getLogsFolderPath(activity.getApplicationContext()), "log.txt.0");
        for (String line : Files.readAllLines(log.toPath())) {
            int at = line.indexOf(marker);
            // Keeps the text after the first marker in each line: with marker javascript:, a line
            // ending in javascript:foo() gives foo().
            if (at >= 0) found.add(line.substring(at + marker.length()));
        }
        return found;
    }

    static String last(MainActivity activity) throws Exception {
        List<String> calls = logged(activity, "javascript:");
        return calls.get(calls.size() - 1);
    }

    static String pageShown(MainActivity activity) throws Exception {
        List<String> shown = logged(activity, "showContent webviewUrl=");
        // The newest showContent line names the page now shown; null if none was logged yet.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks every 20 ms for up to 10 s, idling the main looper in between, because the
        // condition often waits on work posted back from another thread. A condition that is
        // already true returns without idling.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String config(String name) throws Exception {
        return new String(Files.readAllBytes(new File(StandInServer.DEFAULT_ROOT, "static/" + name).toPath()), "UTF-8");
    }

    /** Serves this config (null: none) until the next serve. */
    static void serve(String configProd) throws Exception {
        // Uses a fresh temporary root on each call, so nothing served before leaks in. With null
        // there is no static folder at all.
        File root = Files.createTempDirectory("www").toFile();
        if (configProd != null) {
            new File(root, "static").mkdirs();
            Files.write(new File(root, "static/config-prod.json").toPath(), configProd.getBytes("UTF-8"));
        }
        StandInServer.serve(root);
    }

    /** The audio of a stand-in fingerprint file, from..to in seconds. */
    static short[] reference(String name, double from, double to) throws Exception {
        byte[] file = Files.readAllBytes(new File(StandInServer.DEFAULT_ROOT, "static/fingerprints/" + name).toPath());
        // Skips the text up to and including the first newline, then 2 bytes per sample at 8000
        // samples a second, so from = 1.0 starts 16000 bytes further in.
        int start = new String(file, "ISO-8859-1").indexOf('\n') + 1 + 2 * (int) (from * 8000);
        short[] pcm = new short[(int) ((to - from) * 8000)];
        for (int i = 0; i < pcm.length; i++) {
            // Reads little-endian signed 16-bit samples: the low byte is masked to 0..255 and the
            // high byte keeps its sign, so bytes 0x34 then 0x12 give 0x1234.
            pcm[i] = (short) ((file[start + 2 * i] & 0xff) | (file[start + 2 * i + 1] << 8));
        }
        return pcm;
    }

    /** The microphone hears these samples, then silence. */
    static void hear(short[] audio) {
        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Hands out at most size samples per read. Once the audio is used up, every read
                // sleeps 50 ms and returns size zeros, like a microphone in a silent room.
                int n = Math.min(size, audio.length - at[0]);
                if (n > 0) {
                    System.arraycopy(audio, at[0], data, offset, n);
                    at[0] += n;
                    return n;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, (short) 0);
                return size;
            }
        });
    }
}

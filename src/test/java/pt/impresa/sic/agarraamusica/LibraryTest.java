/*
 * Covers the library the app builds on, one area per test: MLog's file output, version comparison
 * and URL fixing, and ConfigLoader callbacks. It also covers dialog buttons, the Instagram
 * helpers, asset copying and fonts, and the worker thread. Asynchronous answers arrive through a
 * blocking queue that each test polls, with a timeout where a background thread answers.
 */
package pt.impresa.sic.agarraamusica;

import static co.evrato.mercury.config.UpdateChecker.UpdateStatus.*;
import static co.evrato.mercury.config.UpdateChecker.checkForUpdate;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import co.evrato.mercury.MLog;
import co.evrato.mercury.UrlTools;
import co.evrato.mercury.config.Config;
import co.evrato.mercury.config.ConfigLoader;
import co.evrato.mercury.tools.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class LibraryTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    @Test
    public void logLinesGoToTheLogFile() throws Exception {
        MLog.d("Tag", "hello file");
        MLog.e("Tag", "bad thing");
        List<String> lines = Files.readAllLines(new File(MLog.getLogsFolderPath(app), "log.txt.0").toPath());
        // MLog.d and MLog.e appear at the file's INFO and SEVERE levels, as the last two lines in
        // call order.
        assertTrue(lines.get(lines.size() - 2).endsWith("INFO Tag hello file"));
        assertTrue(lines.get(lines.size() - 1).endsWith("SEVERE Tag bad thing"));
    }

    @Test
    public void versionsCompareByNumberAndUrlsGetAScheme() {
        // The arguments read as current, minimum and latest, with parts compared as numbers.
        // 1.2.1000 above 1.2.210 makes the third case an optional update, and a minimum of 1.10,
        // above 1.2.210, forces the fourth.
        assertEquals(UP_TO_DATE, checkForUpdate("1.2.210", "1.0", "1.2.210"));
        assertEquals(UP_TO_DATE, checkForUpdate("2.7.3", "2.7", "2.6"));
        assertEquals(SHOULD_UPDATE, checkForUpdate("1.2.210", "1.2.9", "1.2.1000"));
        assertEquals(MUST_UPDATE, checkForUpdate("1.2.210", "1.10", "2.0"));
        // A scheme-relative URL gets http:, not https:, while one that already has a scheme is
        // unchanged.
        assertEquals("http://a.example/b", UrlTools.fixUrl("//a.example/b"));
        assertEquals("https://a.example/", UrlTools.fixUrl("https://a.example/"));
    }

    @Test
    public void configLoaderTellsNewConfigsAndFailures() throws Exception {
        StandInServer.start();
        // destroy first, so the loader holds no earlier config and the first answer reports
        // updated as true.
        ConfigLoader.destroy();
        ConfigLoader.Callback callback = new ConfigLoader.Callback() {
            public void onConfigLoaded(Config config, boolean updated) { answers.add(config.sns.region + " " + updated); }
            public void onFailedToLoadConfig(String cause) { answers.add("failed"); }
        };
        ConfigLoader.loadConfig(BuildConfig.CONFIG_URL_PROD, callback);
        ConfigLoader.loadConfig(BuildConfig.CONFIG_URL_PROD, callback);
        // Two loads of the same config: the first reports it as updated, the second as not
        // updated.
        assertEquals("eu-west-1 true", answers.poll(10, TimeUnit.SECONDS));
        assertEquals("eu-west-1 false", answers.poll(10, TimeUnit.SECONDS));
        // A cut-off JSON body must fail; serving the default root afterwards restores the normal
        // config for other tests.
        AppTestRunner.serve("{\"webviewUrl\": ");
        ConfigLoader.loadConfig(BuildConfig.CONFIG_URL_PROD, callback);
        assertEquals("failed", answers.poll(10, TimeUnit.SECONDS));
        StandInServer.serve(StandInServer.DEFAULT_ROOT);
    }

    @Test
    public void dialogButtonsCloseItAndRunTheirListener() {
        AlertDialog dialog = DialogTools.showDialog(new ContextThemeWrapper(app, R.style.AppTheme), R.style.DialogTheme,
                "Title", "Text", "No", view -> answers.add("no"), "Yes", view -> answers.add("yes"));
        assertEquals("Title", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the click handling posted to the main thread before the answer is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no", answers.poll());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void instagramThumbnailIsCachedAndPostsOpenInTheAppOrBrowser() throws Exception {
        StandInServer.start();
        String post = "https://www.instagram.com/p/B1xyz/";
        InstagramTools.extractPictureUrl(post, (o, data) -> answers.add(((String[]) data)[1]));
        assertEquals(post + "media/?size=m", answers.poll(10, TimeUnit.SECONDS));
        int requests = StandInServer.requests.size();
        InstagramTools.extractPictureUrl(post, (o, data) -> answers.add(((String[]) data)[1]));
        // The second call answers at once with the same URL, and the request count shows it made
        // no new request.
        assertEquals(post + "media/?size=m", answers.poll());
        assertEquals(requests, StandInServer.requests.size());

        InstagramTools.openInstagramPost(app, post);
        // With the app not installed, the post opens through an implicit intent with no component.
        assertNull(shadowOf(app).getNextStartedActivity().getComponent());
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(app.getPackageManager()).installPackage(instagram);
        ComponentName main = new ComponentName(instagram.packageName, "Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Installing the package with a launcher activity is enough for the helper to send the
        // post URL to the app's URL handler activity instead.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        InstagramTools.openInstagramPost(app, post);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.instagram.android.activity.UrlHandlerActivity", opened.getComponent().getClassName());
        assertEquals(post, opened.getDataString());
    }

    @Test
    public void assetsAreCopiedAndSetAsFonts() throws Exception {
        String font = "fonts/NotoSansLydian-Regular.ttf";
        File dir = Files.createTempDirectory("assets").toFile();
        new File(dir, "fonts").mkdir();
        File copy = MiscTools.copyAssetToDir(app, font, dir);
        assertArrayEquals(Files.readAllBytes(new File("src/test/assets/" + font).toPath()), Files.readAllBytes(copy.toPath()));
        assertThrows(IOException.class, () -> MiscTools.copyAssetToDir(app, "none.txt", dir));

        TextView first = new TextView(app), second = new TextView(app);
        FontTools.setFont(app, first, font);
        FontTools.setFont(app, second, font);
        assertNotNull(first.getTypeface());
        // Both views get the same Typeface instance, so the font is loaded once and then reused. A
        // missing font file leaves the typeface null.
        assertSame(first.getTypeface(), second.getTypeface());
        FontTools.setFont(app, second, "fonts/none.ttf");
        assertNull(second.getTypeface());
        // The prompt label follows the default locale, so it is set to UK English first.
        Locale.setDefault(Locale.UK);
        assertEquals("Choose a file", MiscTools.getFileUploadPromptLabel());
    }

    @Test
    public void workerRunsTasksInOrderUntilDestroyed() throws Exception {
        ExecutorService worker = ThreadTools.getWorker();
        List<String> ran = new ArrayList<>();
        worker.execute(() -> ran.add("a"));
        worker.submit(() -> ran.add("b")).get();
        // Task a was never waited on, yet it has run by the time b's result is back, so the tasks
        // run in submission order.
        assertEquals(Arrays.asList("a", "b"), ran);
        ThreadTools.destroyWorker();
        assertTrue(worker.isShutdown());
        // After destroyWorker, the old executor is shut down and getWorker returns a new one.
        assertNotSame(worker, ThreadTools.getWorker());
    }
}

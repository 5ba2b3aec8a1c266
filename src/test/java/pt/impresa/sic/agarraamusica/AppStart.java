/*
 * Runs one launch and prints what a user would see instead of asserting anything. It reports the
 * dialogs shown, the page URL, whether the splash is up before and after the page finishes, the
 * cached fingerprint files, and every JavaScript call logged.
 */
package pt.impresa.sic.agarraamusica;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/**
 * The start: launches the app as the phone would, against the stand-in server, and prints what
 * the screen shows. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(AppTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppTestRunner.launch().get();
        System.out.println("== app started, config from " + BuildConfig.CONFIG_URL_PROD);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("dialog shown: " + MainActivityTest.message(dialog));
        }
        System.out.println("page shown: " + AppTestRunner.pageShown(activity));
        System.out.println("splash shown: " + MainActivityTest.splashShown(activity));
        AppTestRunner.finishPage(activity);
        // Advances the main looper's clock by one second, so work posted with a delay of up to a
        // second after the page finished runs before the splash is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        System.out.println("page finished loading; a second later splash shown: " + MainActivityTest.splashShown(activity));
        for (File file : activity.getCacheDir().listFiles()) {
            System.out.println("cached fingerprint: " + file.getName() + " (" + file.length() + " bytes)");
        }
        // The calls come from the log file, so only what MLog wrote there appears, with the
        // javascript: prefix cut off.
        for (String call : AppTestRunner.logged(activity, "javascript:")) {
            System.out.println("sent to the page: " + call);
        }
    }
}

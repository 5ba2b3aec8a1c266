/*
 * Robolectric tests of MainActivity's start-up: the config it fetches from StandInServer, the
 * environment picker, version prompts, network and page errors with their retries, new intents,
 * resume events and the Play services check. Each test launches the activity through AppTestRunner
 * helpers, then checks the loaded page, the splash fragment, the latest AlertDialog and the
 * activity's log entries. Tests that change what StandInServer serves rely on serveDefault running
 * after them, so the next test starts from the default config. The static helpers at the end find,
 * read and press the app's dialogs.
 */
package pt.impresa.sic.agarraamusica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.impresa.sic.agarraamusica.AppTestRunner.*;

import android.app.Dialog;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.*;
import android.widget.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /**
     * The page URL the tests expect the web view to load from the configs they serve; the picker
     * test expects it with a query added.
     */
    private static final String PAGE = "https://apps.config.example/page/index.html";

    @After
    public void serveDefault() {
        // Runs after every test, and is also called mid-test to restore the default config before
        // a retry.
        StandInServer.serve(StandInServer.DEFAULT_ROOT);
    }

    @Test
    public void launchShowsTheConfiguredPageAndDropsTheSplashAfterASecond() throws Exception {
        MainActivity activity = launch().get();
        assertEquals(PAGE, pageShown(activity));
        assertTrue(splashShown(activity));
        finishPage(activity);
        // The splash is gone once the main looper's clock has moved 1000 ms past the page's
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(splashShown(activity));
        assertTrue(last(activity).startsWith("MercuryBridge._init({\"platformName\":\"android\""));
    }

    @Test
    public void environmentPickerLoadsTheChosenUrl() throws Exception {
        serve(config("config-dev.json"));
        MainActivity activity = launch().get();
        ListView list = appDialog().getListView();
        // getView builds the row afresh, and performClick fires only the row's own click listener,
        // not the ListView's item listener, so the pick goes through a listener the adapter set.
        View staging = list.getAdapter().getView(1, null, list);
        assertEquals("staging", ((TextView) staging.findViewById(R.id.text1)).getText().toString());
        staging.performClick();
        assertEquals(PAGE + "?env=staging", pageShown(activity));
    }

    @Test
    public void updatePrompts() throws Exception {
        String config = config("config-prod.json");
        // Only recommendedVersion is raised here: the page waits until the prompt is answered, and
        // the negative button dismisses it and loads the page.
        serve(config.replace("\"recommendedVersion\": \"1.2.210\"", "\"recommendedVersion\": \"1.3\""));
        MainActivity activity = launch().get();
        AlertDialog dialog = appDialog();
        assertEquals("Há uma nova versão da aplicação.", message(dialog));
        assertNull(pageShown(activity));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(PAGE, pageShown(activity));

        // config still holds the unchanged text, so this launch raises only minimalVersion; the
        // prompt then hides its negative button, and the positive one opens the store page.
        serve(config.replace("\"minimalVersion\": \"1.0.0\"", "\"minimalVersion\": \"2.0\""));
        activity = launch().get();
        dialog = appDialog();
        assertEquals("Esta versão já não é suportada. Atualize a aplicação.", message(dialog));
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=pt.impresa.sic.agarraamusica", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, logged(activity, "showContent").size());
    }

    @Test
    public void errorsOfNetworkConfigAndPageEachRetryTheirStep() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the error dialog appears before any config request is logged; the
        // network is put back before retry is pressed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = launch().get();
        AlertDialog dialog = appDialog();
        assertEquals(activity.getString(R.string.error_no_internet_connection), message(dialog));
        assertTrue(logged(activity, "loadConfig url=").isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(PAGE, pageShown(activity));

        WebView webView = webView(activity);
        for (boolean mainFrame : new boolean[]{false, true}) {
            // On the second pass this proves that the sub-frame error of the first pass showed no
            // new dialog.
            assertSame(dialog, appDialog());
            // A dynamic proxy stands for the request: every boolean method, such as
            // isForMainFrame, returns mainFrame, and every other method returns PAGE as a Uri.
            shadowOf(webView).getWebViewClient().onReceivedError(webView, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? mainFrame : Uri.parse(PAGE)), new WebResourceError() {
                public int getErrorCode() { return 0; }
                public CharSequence getDescription() { return ""; }
            });
            finishPage(activity);
        }
        dialog = appDialog();
        assertEquals(activity.getString(R.string.error_no_internet_connection), message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Two entries: the load after the network came back, and the reload after the main-frame
        // error.
        assertEquals(2, logged(activity, "showContent webviewUrl=" + PAGE).size());

        // With no config served, the same no-internet dialog is shown.
        serve(null);
        activity = launch().get();
        dialog = appDialog();
        assertEquals(activity.getString(R.string.error_no_internet_connection), message(dialog));
        serveDefault();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(PAGE, pageShown(activity));
    }

    @Test
    public void newIntentReinitsAfterOneSecondAndResumePingsThePage() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Real time passes here, not the looper clock. With the launch's own entries, a count of
        // two means the first intent reinits and the second, sent at once after it, does not.
        Thread.sleep(1000);
        controller.newIntent(new Intent());
        controller.newIntent(new Intent());
        settle();
        assertEquals(2, logged(activity, "showSplashScreen").size());
        assertEquals(2, logged(activity, "loadConfig url=").size());

        int sent = logged(activity, "javascript:").size();
        controller.pause().resume();
        // Resuming sends these two scripts in this order, read from the entries logged after the
        // count taken before the pause.
        assertEquals(Arrays.asList("MercuryBridge._bridge('event',{\"eventName\":\"ping-permission\",\"payload\":false})",
                "MercuryBridge._bridge('event',{\"eventName\":\"returned-from-background\"})"), logged(activity, "javascript:").subList(sent, sent + 2));
    }

    @Test
    public void missingPlayServicesShowTheirErrorDialogAndRegisterNothing() throws Exception {
        MainActivity activity = launch().get();
        // PlayServicesShadow.available is false here, so the library's own check runs and its
        // error dialog is the latest alert.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    static boolean splashShown(MainActivity activity) {
        return fragment(activity, SplashFragment.class) != null;
    }

    /** The latest of the app's own dialogs. */
    static AlertDialog appDialog() {
        // Walks every dialog shown so far and keeps the last support-library AlertDialog, skipping
        // other dialog classes; null if none was shown.
        AlertDialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) latest = (AlertDialog) dialog;
        }
        return latest;
    }

    static String message(Dialog dialog) {
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so work the button posts has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

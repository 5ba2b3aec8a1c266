/*
 * Robolectric tests of what the page can ask of MainActivity through bridge calls, and of how the
 * main web view's clients react: external and in-app links, sharing, back handling, closing,
 * microphone permission, file upload and new-window links. Each test reads the effect from the
 * activity's shadow: started activities, requested permissions, fragments or the last script sent
 * to the page. The audio controller from IdentificationManager is one shared object, so
 * stopListening destroys it after each test and no recording carries into the next. The private
 * helpers play the system's part, firing WebChromeClient callbacks and delivering permission
 * answers.
 */
package pt.impresa.sic.agarraamusica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pt.impresa.sic.agarraamusica.AppTestRunner.*;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.*;

import com.nortaren.audioid.framework.IdentificationController;
import com.nortaren.audioid.framework.IdentificationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.*;
import java.util.EnumSet;

@RunWith(AppTestRunner.class)
public class PageBridgeTest {

    private static final String RECORD_AUDIO = android.Manifest.permission.RECORD_AUDIO;

    @After
    public void stopListening() {
        IdentificationManager.sharedController().destroy();
    }

    @Test
    public void pageCallsReachTheApp() throws Exception {
        MainActivity activity = launch().get();
        bridge(activity, "openUrlExternal", "{\"payload\":{\"url\":\"//example.org/news\"}}");
        // The protocol-relative //example.org/news is opened with http: put in front.
        assertEquals("http://example.org/news", shadowOf(activity).getNextStartedActivity().getDataString());

        bridge(activity, "share", "{\"payload\":{\"text\":\"Song\",\"imageUrl\":\"https://i.example/a.jpg\",\"url\":\"https://s.example\"}}");
        // Sharing starts a chooser; the share intent itself rides in its EXTRA_INTENT, with text,
        // image URL and link joined by newlines.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Song\nhttps://i.example/a.jpg\nhttps://s.example", share.getStringExtra(Intent.EXTRA_TEXT));

        bridge(activity, "viewReady", "{}");
        bridge(activity, "openUrlInApp", "{\"payload\":{\"url\":\"https://in.example/\"}}");
        // The in-app page is the child fragment tagged InternalWebviewFragment under
        // AdvancedWebViewFragment, with its own web view.
        Fragment inApp = inApp(activity);
        assertEquals("https://in.example/", shadowOf((WebView) inApp.getView().findViewById(R.id.internal_webview)).getLastLoadedUrl());
        // The back button and, below, a back-key release each remove it; idling runs the fragment
        // transaction before the check.
        inApp.getView().findViewById(R.id.back_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(inApp(activity));
        bridge(activity, "openUrlInApp", "{\"payload\":{\"url\":\"https://in.example/\"}}");
        inApp(activity).getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(inApp(activity));

        // With no in-app page open, back is handed to the page as a back-pressed event.
        activity.onBackPressed();
        assertEquals("MercuryBridge._bridge('event',{\"eventName\":\"back-pressed\"})", last(activity));
        assertEquals(true, bridge(activity, "closeMe", "{}"));
        assertTrue(activity.isFinishing());
        // Once the web view client sees a page start at this URL, closeMe answers false.
        shadowOf(webView(activity)).getWebViewClient().onPageStarted(null, "http://apps.config.example/", null);
        assertEquals(false, bridge(activity, "closeMe", "{}"));
    }

    @Test
    public void microphoneIsAskedForUntilGrantedOrSentToSettings() throws Exception {
        MainActivity activity = launch().get();
        hear(new short[0]);
        IdentificationController controller = IdentificationManager.sharedController();
        controller.addSearcherForSolutionType(EnumSet.of(IdentificationController.SolutionType.InApp), new Bundle());

        bridge(activity, "audiosyncStart", "{}");
        // The first start asks for RECORD_AUDIO with request code 1, the code answer() replies
        // with.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{RECORD_AUDIO}, asked.requestedPermissions);
        assertEquals(1, asked.requestCode);
        // Denied while a rationale may still be shown, the activity asks again: the last request
        // is a new object.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Denied with no rationale left to show, the user is sent to this app's details page in
        // the system settings, and recording has not begun.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
        answer(activity, PackageManager.PERMISSION_DENIED);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:pt.impresa.sic.agarraamusica", settings.getDataString());
        assertFalse(controller.isRecording());

        // After a grant, the shared controller records and the page is told audio-sync-started.
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(controller.isRecording());
        assertEquals("MercuryBridge._bridge('event',{\"eventName\":\"audio-sync-started\"})", last(activity));
    }

    @Test
    public void fileUploadGivesThePageOneFileSeveralOrNone() throws Exception {
        MainActivity activity = launch().get();
        Uri a = Uri.parse("content://files/a"), b = Uri.parse("content://files/b");
        // A one-slot array, since the lambda cannot assign a local; it holds whatever the page
        // callback got last.
        Uri[][] given = new Uri[1][];
        ValueCallback<Uri[]> page = value -> given[0] = value;

        Intent chooser = chooseFiles(activity, WebChromeClient.FileChooserParams.MODE_OPEN, page);
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertFalse(content.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // A single pick comes back as the result's data Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, given[0]);

        chooser = chooseFiles(activity, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, page);
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent several = new Intent();
        // Several picks come back as ClipData items and reach the page in item order.
        several.setClipData(ClipData.newRawUri("files", a));
        several.getClipData().addItem(new ClipData.Item(b));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{a, b}, given[0]);

        chooser = chooseFiles(activity, WebChromeClient.FileChooserParams.MODE_OPEN, page);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // given[0] held {a, b} before, so null here shows the callback was called with null on
        // cancel.
        assertNull(given[0]);
    }

    @Test
    public void newWindowLinksOpenOutsideTheApp() throws Exception {
        MainActivity activity = launch().get();
        Intent dial = newWindow(activity, WebView.HitTestResult.PHONE_TYPE, "912345678");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:912345678", dial.getDataString());
        // A plain link opens its URL outside the app at once.
        assertEquals("https://link.example/", newWindow(activity, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.example/").getDataString());

        // An image link: the web view answers requestFocusNodeHref with the link in the message.
        assertNull(newWindow(activity, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://img.example/a.jpg"));
        // The handler is private, so reflection reaches it; a message carrying a url string plays
        // the web view's answer, and idling delivers it.
        Field handler = AdvancedWebViewFragment.class.getDeclaredField("mImgUrlHandler");
        handler.setAccessible(true);
        Message message = ((Handler) handler.get(fragment(activity, AdvancedWebViewFragment.class))).obtainMessage();
        message.getData().putString("url", "https://link.example/image");
        message.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://link.example/image", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Sets what the web view reports was hit, opens a window as a non-dialog, user-gesture request
     * with no result message, and returns whatever activity that started, or null.
     */
    private static Intent newWindow(MainActivity activity, int type, String extra) {
        WebView webView = webView(activity);
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The system answers the permission prompt, as it does, through the activity's dispatch. */
    private static void answer(MainActivity activity, int result) throws Exception {
        // dispatchRequestPermissionsResult is hidden, hence reflection; the two extras use the
        // framework's keys, and code 1 matches the one the activity asked with.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, 1, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private static Intent chooseFiles(MainActivity activity, int mode, ValueCallback<Uri[]> callback) {
        WebView webView = webView(activity);
        // Only getMode carries a value; the other params answer null or false.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return null; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // The chooser started for a result; receiveResult needs this same intent to route the
        // answer back.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static Fragment inApp(MainActivity activity) {
        // Null once the in-app page has been removed.
        return fragment(activity, AdvancedWebViewFragment.class).getChildFragmentManager().findFragmentByTag("InternalWebviewFragment");
    }
}

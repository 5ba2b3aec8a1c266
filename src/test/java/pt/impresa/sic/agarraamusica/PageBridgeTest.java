package pt.impresa.sic.agarraamusica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.impresa.sic.agarraamusica.AppTestRunner.*;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.nortaren.audioid.framework.IdentificationController;
import com.nortaren.audioid.framework.IdentificationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumSet;

@RunWith(AppTestRunner.class)
public class PageBridgeTest {

    @After
    public void stopListening() {
        IdentificationManager.sharedController().destroy();
    }

    @Test
    public void pageCallsReachTheApp() throws Exception {
        MainActivity activity = launch().get();
        finishPage(activity);
        bridge(activity, "openUrlExternal", "{\"payload\":{\"url\":\"//example.org/news\"}}");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/news", view.getDataString());

        bridge(activity, "share", "{\"payload\":{\"text\":\"Song\",\"imageUrl\":\"https://i.example/a.jpg\",\"url\":\"https://s.example\"}}");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Song\nhttps://i.example/a.jpg\nhttps://s.example", share.getStringExtra(Intent.EXTRA_TEXT));

        bridge(activity, "viewReady", "{}");
        bridge(activity, "openUrlInApp", "{\"payload\":{\"url\":\"https://in.example/\"}}");
        Fragment inApp = inApp(activity);
        assertEquals("https://in.example/", shadowOf((WebView) inApp.getView().findViewById(R.id.internal_webview)).getLastLoadedUrl());
        inApp.getView().findViewById(R.id.back_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(inApp(activity));
        bridge(activity, "openUrlInApp", "{\"payload\":{\"url\":\"https://in.example/\"}}");
        inApp(activity).getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(inApp(activity));

        activity.onBackPressed();
        assertEquals("MercuryBridge._bridge('event',{\"eventName\":\"back-pressed\"})", last(pageCalls(activity)));
        assertEquals(true, bridge(activity, "closeMe", "{}"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void microphonePermissionIsAskedUntilGrantedOrSentToSettings() throws Exception {
        MainActivity activity = launch().get();
        hear(new short[0]);
        IdentificationController controller = IdentificationManager.sharedController();
        controller.addSearcherForSolutionType(EnumSet.of(IdentificationController.SolutionType.InApp), new Bundle());
        String[] microphone = {Manifest.permission.RECORD_AUDIO};

        bridge(activity, "audiosyncStart", "{}");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(microphone, asked.requestedPermissions);
        assertEquals(1, asked.requestCode);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", lastStarted(activity).getAction());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        answer(activity, PackageManager.PERMISSION_DENIED);
        Intent settings = lastStarted(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:pt.impresa.sic.agarraamusica", settings.getDataString());
        assertTrue(!controller.isRecording());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(controller.isRecording());
        assertEquals("MercuryBridge._bridge('event',{\"eventName\":\"audio-sync-started\"})", last(pageCalls(activity)));
    }

    @Test
    public void fileUploadGivesThePageOneFileSeveralOrNone() throws Exception {
        MainActivity activity = launch().get();
        Uri a = Uri.parse("content://files/a"), b = Uri.parse("content://files/b");
        Uri[][] given = new Uri[1][];

        Intent chooser = chooseFiles(activity, WebChromeClient.FileChooserParams.MODE_OPEN, value -> given[0] = value);
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(!content.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, given[0]);

        chooser = chooseFiles(activity, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, value -> given[0] = value);
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent several = new Intent();
        several.setClipData(ClipData.newRawUri("files", a));
        several.getClipData().addItem(new ClipData.Item(b));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{a, b}, given[0]);

        chooser = chooseFiles(activity, WebChromeClient.FileChooserParams.MODE_OPEN, value -> given[0] = value);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(given[0]);
    }

    @Test
    public void newWindowLinksOpenOutsideTheApp() throws Exception {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.PHONE_TYPE, "912345678"));
        chrome.onCreateWindow(webView, false, true, null);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:912345678", dial.getDataString());

        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://link.example/"));
        chrome.onCreateWindow(webView, false, true, null);
        assertEquals("https://link.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        // An image link: the web view answers requestFocusNodeHref with the link in the message.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://img.example/a.jpg"));
        chrome.onCreateWindow(webView, false, true, null);
        Field field = AdvancedWebViewFragment.class.getDeclaredField("mImgUrlHandler");
        field.setAccessible(true);
        Message message = ((Handler) field.get(webFragment(activity))).obtainMessage();
        message.getData().putString("url", "https://link.example/image");
        message.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://link.example/image", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** The system answers the permission prompt, as it does, through the activity's dispatch. */
    private static void answer(MainActivity activity, int result) throws Exception {
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, 1, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private static Intent chooseFiles(MainActivity activity, int mode, ValueCallback<Uri[]> callback) {
        WebView webView = webView(activity);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static AdvancedWebViewFragment webFragment(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AdvancedWebViewFragment) return (AdvancedWebViewFragment) fragment;
        }
        return null;
    }

    private static Fragment inApp(MainActivity activity) {
        return webFragment(activity).getChildFragmentManager().findFragmentByTag("InternalWebviewFragment");
    }

    private static Intent lastStarted(MainActivity activity) {
        Intent last = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) last = next;
        return last;
    }

    static String last(java.util.List<String> list) {
        return list.get(list.size() - 1);
    }
}

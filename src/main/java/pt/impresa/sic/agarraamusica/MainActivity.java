/*
 * Hosts the app's screen: a web view fragment shows the content, and a splash fragment sits over
 * it until that content has loaded. Each launch or new intent shows the splash and downloads the
 * remote config. The config then drives a chain of steps: fingerprint files are cached, the audio
 * identification controller is set up, FCM is registered, the version is checked, and then either
 * a web view URL is loaded or an environment picker is shown. Recognition runs through the shared
 * controller, and its results and state changes are pushed back to the web view fragment. The
 * mVisible and mShowingContent flags let onResume pick the flow back up when a posted step was
 * skipped or dropped while the activity was paused.
 */
package pt.impresa.sic.agarraamusica;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import co.evrato.mercury.MLog;
import co.evrato.mercury.config.Config;
import co.evrato.mercury.config.ConfigLoader;
import co.evrato.mercury.config.UpdateChecker;
import co.evrato.mercury.push.FcmRegistrationIntentService;
import co.evrato.mercury.tools.AppTools;
import co.evrato.mercury.tools.DialogTools;
import co.evrato.mercury.tools.GooglePlayTools;
import co.evrato.mercury.tools.HttpTools;
import co.evrato.mercury.tools.NetworkTools;
import co.evrato.mercury.tools.PermissionTools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nortaren.audioid.framework.AudioidException;
import com.nortaren.audioid.framework.IdentificationController;
import com.nortaren.audioid.framework.IdentificationManager;
import com.nortaren.audioid.framework.IdentifyResult;
import com.nortaren.audioid.framework.LicenseComponent;
import com.nortaren.audioid.framework.LicenseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    public static String PERMISSION_RECORD_AUDIO = android.Manifest.permission.RECORD_AUDIO;

    private AlertDialog mAlertDialog;
    private AdvancedWebViewFragment mWebviewFragment;
    private SplashFragment mSplashFragment;

    private IdentificationController mController;
    private Handler mHandler = new Handler();
    /**
     * True only between onResume and onPause; callbacks from the config loader post UI work only
     * while this is set.
     */
    private boolean mVisible;
    /**
     * Set when a URL starts loading; cleared when the splash is shown again or when the splash
     * removal runs while paused, so onResume knows to restart the update check.
     */
    private boolean mShowingContent;
    /**
     * Time of the last accepted init in onNewIntent; it starts at 0, so the first call always
     * passes the one-second guard.
     */
    private long mLastInitTimestamp;
    /**
     * Time the splash was added; hideSplashScreen uses it to keep the splash up for at least one
     * second.
     */
    private long mShowSplashTimestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape and phones to portrait.
        boolean isTablet = AppTools.isTablet(this);
        if (isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        MLog.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);

        // The web view fragment fills the container; showSplashScreen later adds the splash on top
        // of it with add rather than replace.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, mWebviewFragment = new AdvancedWebViewFragment()).commit();

        // Routes the launch intent through the same init path as later intents.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        MLog.d(TAG, "onNewIntent");

        // Drops an intent that arrives within one second of the previous init. For example, a
        // second intent 400 ms after onCreate's call is ignored, so the splash and the config load
        // don't start twice.
        if ((System.currentTimeMillis() - mLastInitTimestamp) < 1000)
            return;

        if (mAlertDialog != null)
            mAlertDialog.dismiss();

        mLastInitTimestamp = System.currentTimeMillis();

        // Show SplashScreen fragment
        showSplashScreen();

        // Load remote config
        ConfigLoader.destroy();
        // The build's prod or test flag picks which BuildConfig config URL is loaded.
        loadConfig(CMApplication.isPROD() ? BuildConfig.CONFIG_URL_PROD : BuildConfig.CONFIG_URL_TEST);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MLog.d(TAG, "onResume");

        mVisible = true;

        // Avoid checking for updates if:
        // 1. SplashScreen is not showing
        // 2. Config is not in memory
        // 3. Webview is already loaded
        if (mSplashFragment != null && mSplashFragment.isAdded() &&
                ConfigLoader.getConfig() != null && !mShowingContent)
            checkForUpdate(ConfigLoader.getConfig());

        mWebviewFragment.jsPermissionPing();
        mWebviewFragment.jsReturnedFromBackground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVisible = false;

        // Avoid pending callbacks
        mHandler.removeCallbacksAndMessages(null);
    }

    private void initFcm(Config.Sns sns) {
        MLog.d(TAG, "initFcm sns=" + sns);
        // Registration is skipped entirely without Play Services. The config's platformApp and
        // topic objects must each hold an "android" string.
        if (MiscTools.isPlayServicesInstalled(this)) {
            Intent intent = new Intent(this, FcmRegistrationIntentService.class);
            intent.putExtra(FcmRegistrationIntentService.KEY_SNS_KEY, sns.key);
            intent.putExtra(FcmRegistrationIntentService.KEY_SNS_SECRET, sns.secret);
            intent.putExtra(FcmRegistrationIntentService.KEY_SNS_REGION, sns.region);
            intent.putExtra(FcmRegistrationIntentService.KEY_SNS_APP, sns.platformApp.get("android").getAsString());
            intent.putExtra(FcmRegistrationIntentService.KEY_SNS_TOPIC, sns.topic.get("android").getAsString());
            startService(intent);
        }
    }

    /**
     * When the device is offline or the download fails, a retry dialog is shown, and its button
     * calls this method again with the same URL.
     */
    private void loadConfig(final String url) {
        // First check if network is available
        if (!NetworkTools.isConnected(this)) {
            showNoNetworkError(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadConfig(url);
                }
            });
            return;
        }

        // Download config remotely
        ConfigLoader.loadConfig(url, new ConfigLoader.Callback() {
            @Override
            public void onConfigLoaded(final Config config, final boolean updated) {
                // Fingerprints are cached before the controller is created, because addContent
                // registers whatever .fpr files are in the cache at that moment.
                loadNortarenFingerprints(config.nortarenFingerprints);

                // Init NORTAREN controller
                getNortarenController();

                // Register FCM
                initFcm(config.sns);

                // Posted through mHandler so onPause can cancel it; if the activity is not
                // visible, onResume runs the check instead.
                if (mVisible) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkForUpdate(config);
                        }
                    });
                }
            }

            @Override
            public void onFailedToLoadConfig(String errorMessage) {
                if (mVisible) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showNoNetworkError(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadConfig(url);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    private void checkForUpdate(Config config) {
        String appVersion = AppTools.getAppVersion(this);
        String minVersion = config.versionControl.platform.minimalVersion;
        String recommendedVersion = config.versionControl.platform.recommendedVersion;

        // The returned status selects the dialog text: SHOULD_UPDATE uses recommendedVersionText
        // and MUST_UPDATE uses minimalVersionText, both from the default locale's values. Any
        // other status leaves updateText null and goes straight on to the content.
        UpdateChecker.UpdateStatus updateStatus = UpdateChecker.checkForUpdate(appVersion, minVersion, recommendedVersion);

        JsonObject localisedValues = config.localisedValues.get(config.defaultLocale).getAsJsonObject();
        String updateText = null;

        switch (updateStatus) {
            case SHOULD_UPDATE:
                updateText = localisedValues.get("recommendedVersionText").getAsString();
                break;
            case MUST_UPDATE:
                updateText = localisedValues.get("minimalVersionText").getAsString();
                break;
        }

        if (updateText != null)
            showUpdatePopup(updateText, updateStatus);
        else
            chooseConfigOrContinue();
    }

    private void showUpdatePopup(String text, UpdateChecker.UpdateStatus updateStatus) {
        String notNowText = null;

        // Only a recommended update gets a not-now label. Its listener is the one path from this
        // dialog that continues to the content; the update button opens the store listing instead.
        if (updateStatus == UpdateChecker.UpdateStatus.SHOULD_UPDATE)
            notNowText = getString(R.string.not_now);

        if (mAlertDialog != null)
            mAlertDialog.dismiss();

        mAlertDialog = DialogTools.showDialog(this, R.style.DialogTheme, text, notNowText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseConfigOrContinue();
            }
        }, getString(R.string.update), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GooglePlayTools.openInGooglePlay(MainActivity.this);
            }
        });
    }

    private void chooseConfigOrContinue() {
        // webviewUrl is either a single string, which loads straight away, or an object of named
        // URLs. For example, an object with two keys gives a picker with two rows.
        JsonElement webviewUrl = ConfigLoader.getConfig().webviewUrl;

        if (webviewUrl.isJsonPrimitive())
            showContent(webviewUrl.getAsString());
        else
            showConfigsPopup(webviewUrl.getAsJsonObject());
    }

    private void showSplashScreen() {
        mShowingContent = false;

        MLog.d(TAG, "showSplashScreen");

        // Any earlier splash is removed first, so at most one splash fragment sits in the
        // container.
        if (mSplashFragment != null)
            getSupportFragmentManager().beginTransaction().remove(mSplashFragment).commit();

        getSupportFragmentManager().beginTransaction().add(R.id.container, mSplashFragment = new SplashFragment()).commit();

        mShowSplashTimestamp = System.currentTimeMillis();
    }

    private void hideSplashScreen() {
        // Keeps the splash visible for at least one second. If it was shown 300 ms ago the delay
        // is 700 ms; if it was shown 1500 ms ago the value is -500 and is clamped to 0.
        long delayMillis = 1000 - (System.currentTimeMillis() - mShowSplashTimestamp);
        if (delayMillis <= 0)
            delayMillis = 0;

        MLog.d(TAG, "hideSplashScreen delayMillis=" + delayMillis);

        // Avoid previous remaining callbacks
        mHandler.removeCallbacksAndMessages(null);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Removing a fragment while paused is skipped; resetting mShowingContent makes
                // onResume rerun the update check and load the content again.
                if (!mVisible)
                    // Activity already paused, wait for onResume
                    mShowingContent = false;
                else
                    // View is visible
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .remove(mSplashFragment).commit();
            }
        }, delayMillis);
    }

    private void showContent(final String webviewUrl) {
        MLog.d(TAG, "showContent webviewUrl=" + webviewUrl);

        mShowingContent = true;

        // The observer gets non-null data when the page has loaded. It then stops any running
        // recognition and fades the splash out. Null data brings up a retry dialog that reloads
        // the same URL.
        mWebviewFragment.load(webviewUrl, new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (data != null) {
                    stopSync();
                    hideSplashScreen();
                } else {
                    showNoNetworkError(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showContent(webviewUrl);
                        }
                    });
                }
            }
        });
    }

    private void showConfigsPopup(JsonObject webviewUrl) {
        if (mAlertDialog != null)
            mAlertDialog.dismiss();

        final List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(webviewUrl.entrySet());

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(R.string.choose_environment);
        // Not cancelable, so the user must pick an environment before anything loads.
        builder.setCancelable(false);
        // Rows are built by hand: text1 shows the key and text2 the URL string. Clicks are handled
        // on each row view, which is why the builder's own listener is null.
        builder.setAdapter(new ArrayAdapter<Map.Entry<String, JsonElement>>(this, R.layout.view_text_list_item, entries) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final Map.Entry<String, JsonElement> entry = entries.get(position);

                if (convertView == null)
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_text_list_item, null);

                ((TextView) convertView.findViewById(R.id.text1)).setText(entry.getKey());
                ((TextView) convertView.findViewById(R.id.text2)).setText(entry.getValue().getAsString());

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mAlertDialog is already this dialog here, because it is assigned before
                        // the rows can be clicked.
                        mAlertDialog.dismiss();
                        showContent(entry.getValue().getAsString());
                    }
                });
                return convertView;
            }
        }, null);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    private void showNoNetworkError(View.OnClickListener onRetryListener) {
        if (mAlertDialog != null)
            mAlertDialog.dismiss();

        mAlertDialog = DialogTools.showDialog(this, R.style.DialogTheme, getString(R.string.error_no_internet_connection), getString(R.string.retry), onRetryListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Request code 1 matches every requirePermission call in this class.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onMicrophonePermissionGranted();
                } else {
                    // Once the user has chosen never to be asked again, a new request would get no
                    // prompt, so onMicrophonePermissionDenied opens the app's permission screen
                    // instead.
                    boolean neverAskAgainChecked = PermissionTools.isPermissionNeverAskAgainChecked(this, PERMISSION_RECORD_AUDIO);
                    onMicrophonePermissionDenied(neverAskAgainChecked);
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    private void onMicrophonePermissionGranted() {
        startSync();
    }

    /**
     * @param neverAskAgain Android does not allow to ask again if user selects "Do not ask again" option in the prompt
     */
    private void onMicrophonePermissionDenied(boolean neverAskAgain) {
        if (neverAskAgain)
            PermissionTools.openAppPermissionScreen(this);
        else
            PermissionTools.requirePermission(this, PERMISSION_RECORD_AUDIO, 1);
    }

    private void loadNortarenFingerprints(List<String> nortarenFingerprintUrls) {
        MLog.d(TAG, "loadNortarenFingerprints");

        final File folder = getCacheDir();

        // Download
        for (String nortarenFingerprintUrl : nortarenFingerprintUrls) {
            try {
                // Each URL maps to a cache file named after its hashCode. A negative hash gives a
                // name like "-12345.fpr". An existing file is treated as already downloaded.
                String outFileName = folder.getPath() + File.separator + nortarenFingerprintUrl.hashCode() + ".fpr";
                File file = new File(outFileName);
                if (file.exists()) {
                    MLog.d(TAG, outFileName + " exists, no need to download");
                    continue;
                }

                InputStream inputStream = HttpTools.httpGetFile(nortarenFingerprintUrl);
                OutputStream outputStream = new FileOutputStream(outFileName);
                try {
                    MiscTools.copyFile(inputStream, outputStream);
                } catch (IOException e) {
                    // A partial file would pass the exists check above on every later load.
                    file.delete();
                    throw e;
                } finally {
                    inputStream.close();
                    outputStream.close();
                }

                MLog.d(TAG, outFileName + " downloaded");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Remove unused fingerprints
        try {
            // Deletes every file in the cache directory whose name does not contain the hash of a
            // URL in the current list. This includes files that are not fingerprints.
            File[] files = folder.listFiles();
            List<File> filesToDelete = new ArrayList<>();
            for (File file : files) {
                boolean fingerprintDeleted = true;
                for (String nortarenFingerprintUrl : nortarenFingerprintUrls) {
                    if (file.getName().contains(String.valueOf(nortarenFingerprintUrl.hashCode()))) {
                        fingerprintDeleted = false;
                    }
                }
                if (fingerprintDeleted) {
                    filesToDelete.add(file);
                }
            }
            for (File fileToDelete : filesToDelete) {
                fileToDelete.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private IdentificationController getNortarenController() {
        // Setup runs only while mController is null, so addContent registers the fingerprints
        // cached at this first call. onDestroy nulls the field, so a later call builds the
        // controller again.
        if (mController == null) {
            mController = IdentificationManager.sharedController();

            // All three steps share one try block, so if registerLicense throws, the searcher and
            // content are not added. The listener is still attached either way.
            try {
                registerLicense();
                addSearcher();
                addContent();
            } catch (AudioidException e) {
                e.printStackTrace();
            } catch (LicenseException e) {
                e.printStackTrace();
                MLog.e(TAG, "Could not register license: " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                MLog.e(TAG, "IO Error: " + e.getMessage());
            }

            // NortarenController Listener
            mController.setListener(new IdentificationEvents());
        }
        return mController;
    }

    @Override
    protected void onDestroy() {
        if (mController != null) {
            // Recognition is stopped before the controller is destroyed.
            stopSync();

            mController.destroy();
            mController = null;
        }

        super.onDestroy();
    }

    private void registerLicense() throws AudioidException, IOException, LicenseException {
        MLog.d(TAG, "registerLicense");

        // The license asset is copied into the cache directory so the controller can read it from
        // a file path.
        File licenseFile = MiscTools.copyAssetToDir(this, getResources().getString(R.string.license_file), getCacheDir());

        licenseFile.deleteOnExit();

        String userId = getResources().getString(R.string.user_id);

        List<LicenseComponent.Info> components = new ArrayList<>();
        // Each component pairs a controller-supplied id with a code from the string resources.
        components.add(new LicenseComponent.Info(LicenseComponent.getExtractorId(), getResources().getString(R.string.extractor_code)));
        components.add(new LicenseComponent.Info(LicenseComponent.getRefdbId(), getResources().getString(R.string.refdb_code)));
        components.add(new LicenseComponent.Info(LicenseComponent.getPredatorId(), getResources().getString(R.string.predator_code)));
        mController.registerLicense(this, licenseFile.getAbsolutePath(), components, userId);
    }

    private void addSearcher() throws AudioidException {
        MLog.d(TAG, "addSearcher");

        // Only the in-app solution type is registered, with an empty parameter bundle.
        EnumSet<IdentificationController.SolutionType> type = EnumSet.of(IdentificationController.SolutionType.InApp);
        Bundle params = new Bundle();

        mController.addSearcherForSolutionType(type, params);
    }

    private void addContent() throws AudioidException, IOException {
        MLog.d(TAG, "addContent");

        // Register the cached fingerprint files
        File folder = getCacheDir();
        File[] files = folder.listFiles();
        for (File file : files) {
            if (file.getName().endsWith(".fpr")) {
                MLog.d(TAG, "addFingerprintToRefDb " + file.getName());
                mController.addFingerprintToRefDb(file.getAbsolutePath());
            }
        }
    }

    public void startSyncButtonClicked() {
        MLog.d(TAG, "startSyncButtonClicked");

        // A click while the controller is already recording is ignored. Without the microphone
        // permission, the request result continues in onRequestPermissionsResult.
        if (!getNortarenController().isRecording()) {
            if (PermissionTools.isPermissionGranted(this, PERMISSION_RECORD_AUDIO))
                startSync();
            else
                PermissionTools.requirePermission(this, PERMISSION_RECORD_AUDIO, 1);
        }
    }

    public void startSync() {
        try {
            MLog.d(TAG, "startSync");

            // Goes through getNortarenController, so the controller is created first if it does
            // not exist yet.
            getNortarenController().startIdentification();

            mWebviewFragment.jsSyncStarted();
        } catch (AudioidException e) {
            e.printStackTrace();
        }
    }

    public void stopSync() {
        try {
            MLog.d(TAG, "stopSync");

            // Uses mController directly. If it is still null, the exception is caught by the catch
            // below and only printed.
            mController.stopIdentification();

            mWebviewFragment.jsSyncStopped();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRecognitionFail(final String cause) {
        MLog.d(TAG, "onRecognitionFail " + cause);
        // Posted to the UI thread so the toast is shown there whatever thread delivers the
        // controller event.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), cause, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onRecognitionSuccess(final ArrayList<IdentifyResult> results) {
        MLog.d(TAG, "onRecognitionSuccess " + results.size());

        // Posted to the UI thread so the web view call runs there.
        runOnUiThread(new Runnable() {
            public void run() {
                mWebviewFragment.jsSyncPing(results);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While the web view fragment is attached, the back key goes to the page's own handler and
        // never reaches the default finish.
        if (mWebviewFragment != null &&
                mWebviewFragment.isAdded()) {
            mWebviewFragment.jsBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mWebviewFragment != null)
            mWebviewFragment.onActivityResult(requestCode, resultCode, data);
    }

    private class IdentificationEvents extends IdentificationController.ControllerEvents {
        @Override
        protected void audioBufferFull(short[] shorts) {
            super.audioBufferFull(shorts);
        }

        @Override
        protected void audioBufferDidOverflow() {
            super.audioBufferDidOverflow();
            MLog.e(TAG, "audioBufferDidOverflow");
        }

        @Override
        protected void audioLevelDidChange(double level) {
            super.audioLevelDidChange(level);
        }

        @Override
        protected void identificationDidFail(IdentificationController.SolutionType solutionType, String errorString, Integer status) {
            super.identificationDidFail(solutionType, errorString, status);
            // Builds a message such as "InApp: text (status)" and shows it as a long toast.
            String error = solutionType.name() + ": " + errorString + " (" + status + ")";

            MLog.d(TAG, "identificationDidFail " + error);

            onRecognitionFail(error);
        }

        @Override
        protected void identifiedResult(IdentificationController.SolutionType solutionType, ArrayList<IdentifyResult> identifyResult, long searchDurationMs) {
            // An empty result list means the search is still going on, so it is only logged.
            // Non-empty lists are forwarded to the web view.
            if (identifyResult.isEmpty()) {
                MLog.d(TAG, "searching");
            } else {
                MLog.d(TAG, "identifiedResult");
                onRecognitionSuccess(identifyResult);
            }
        }
    }
}

/*
 * Shows a web page in a WebView and links it to the app in both directions. The page calls
 * WebAppInterface, exposed as window.Android, to close the activity, open links, start or stop
 * audio sync and share text. Each of those acts only while the current page has the same scheme,
 * host and port as the URL given to load. The app calls into the page through javascript: URLs
 * that invoke MercuryBridge._init after every page load and MercuryBridge._bridge with an event
 * object. load must come after onViewCreated, which finds and sets up the WebView; file chooser
 * results, popup windows and in-app links shown in a child InternalWebviewFragment are handled
 * here too.
 */
package pt.impresa.sic.agarraamusica;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.evrato.mercury.MLog;
import co.evrato.mercury.UrlTools;
import co.evrato.mercury.tools.GsonTools;
import co.evrato.mercury.tools.PermissionTools;
import co.evrato.mercury.tools.ShareTools;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nortaren.audioid.framework.IdentifyResult;

import java.util.ArrayList;
import java.util.Observer;

public class AdvancedWebViewFragment extends Fragment {

	private final static String TAG = AdvancedWebViewFragment.class.getSimpleName();

	/**
	 * MIME filter for the file chooser intent; the default accepts any type.
	 */
	protected String mUploadableFileTypes = "*/*";
	protected static final int REQUEST_CODE_FILE_PICKER = 51426; // tells the file chooser app apart from others which might get opened additionally
	/**
	 * Pending file chooser callbacks in single-Uri and Uri-array form; each is answered once and
	 * then set to null. onShowFileChooser only passes the array form, so the first stays null
	 * here.
	 */
	protected ValueCallback<Uri>    mFileUploadCallbackFirst;
	protected ValueCallback<Uri[]>  mFileUploadCallbackSecond;

    /**
     * Told once per finished page, with the URL, or with null if the main frame failed since the
     * last load call.
     */
    private Observer mObserver;
    private WebView mWebView;
    /**
     * Reset only in load and set only for main-frame errors, so once set it stays true for every
     * later page until load is called again.
     */
    private boolean mWebviewError;
    /**
     * The URL given to load, and the page the view shows now: the bridge serves only that origin.
     */
    private volatile String mLoadedUrl;
    /**
     * Volatile because the bridge methods read these on the WebView's JavaScript thread while the
     * UI thread writes them.
     */
    private volatile String mPageUrl;

    @Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_advanced_webview, container, false);
	}

    @SuppressLint({"SetJavaScriptEnabled", "SetWorldReadable"})
    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        // The settings below turn on JavaScript and DOM and database storage for the page, turn
        // off caching so each load fetches fresh content, let media play without a tap, and guard
        // calls that older API levels lack.
        mWebView = view.findViewById(R.id.webview);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // Before KitKat the database location had to be given by hand; later versions ignore this
        // setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            mWebView.getSettings().setDatabasePath("/data/data/" + mWebView.getContext().getPackageName() + "/databases/");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN)
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);

        // Set Web View Client
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Updated at each navigation, so isPageTrusted checks the page actually shown
                // rather than the one first loaded.
                mPageUrl = url;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                if (mObserver != null) {
                    mObserver.update(null, mWebviewError ? null : url);
                }
				// Runs on every finished page, error or not, so each new document gets
				// MercuryBridge._init with the current permission state.
				jsInit();
            }

            @Override
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A failing subresource, such as an image, does not fail the page.
                if (request.isForMainFrame())
                    mWebviewError = true;
            }
        });
        mWebView.getSettings().setSupportMultipleWindows(true); // needed for onCreateWindow below to be triggered
		// Set Web Chrome Client for file uploads
		mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(final WebView webView, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
                try {
                    final WebView.HitTestResult result = webView.getHitTestResult();
                    if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        final Message msg = mImgUrlHandler.obtainMessage();
                        mWebView.requestFocusNodeHref(msg);
                    } else if (result.getType() == WebView.HitTestResult.PHONE_TYPE) {
                        final String data = result.getExtra();
                        final Context context = webView.getContext();
                        final Intent browserIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data));
                        context.startActivity(browserIntent);
                    } else {
                        final String data = result.getExtra();
                        final Context context = webView.getContext();
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                        context.startActivity(browserIntent);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                return (false);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
                boolean success = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    boolean allowMultiple = (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
                    openFileInput(null, filePathCallback, allowMultiple);
                    success = true;
                }

                return (success);
            }

            @SuppressLint("NewApi")
            protected void openFileInput(final ValueCallback<Uri> fileUploadCallbackFirst, final ValueCallback<Uri[]> fileUploadCallbackSecond, final boolean allowMultiple) {
                if (mFileUploadCallbackFirst != null) {
					mFileUploadCallbackFirst.onReceiveValue(null);
				}
				mFileUploadCallbackFirst = fileUploadCallbackFirst;

                if (mFileUploadCallbackSecond != null) {
					mFileUploadCallbackSecond.onReceiveValue(null);
				}
				mFileUploadCallbackSecond = fileUploadCallbackSecond;

				final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);

				// EXTRA_ALLOW_MULTIPLE exists only from API 18.
				if (allowMultiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				}

				intent.setType(mUploadableFileTypes);
                // Started on the activity, so the result reaches the activity's onActivityResult;
                // this fragment's onActivityResult sees it when the activity passes it on.
                getActivity().startActivityForResult(Intent.createChooser(intent, MiscTools.getFileUploadPromptLabel()),
						REQUEST_CODE_FILE_PICKER);
			}
		});

		// Set JavaScript Interface
		mWebView.addJavascriptInterface(new WebAppInterface(), "Android");
	}

    public void load(final String url, final Observer observer) {
        // Both URLs are set to the given one before loading, so this URL becomes the origin
        // isPageTrusted compares against; the error flag and observer are replaced for the new
        // load.
        mWebviewError = false;
        mLoadedUrl = mPageUrl = url;
        mObserver = observer;
        mWebView.loadUrl(url);
    }

	private MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

    /**
     * String.valueOf turns a null URL into the text null so parsing never gets null, and a null
     * mLoadedUrl fails the check outright. Example: a loaded https page and a current page on the
     * same host with another path match. Switching to http fails. An explicit :443 against no port
     * also fails, because getPort gives -1 when no port is written.
     */
    private boolean isPageTrusted() {
        final Uri page = Uri.parse(String.valueOf(mPageUrl));
        final Uri loaded = Uri.parse(String.valueOf(mLoadedUrl));
        return mLoadedUrl != null && TextUtils.equals(page.getScheme(), loaded.getScheme())
                && TextUtils.equals(page.getHost(), loaded.getHost()) && page.getPort() == loaded.getPort();
    }

	/**
	 * These methods run on the WebView's background thread, not the UI thread; those that act
	 * check isPageTrusted first.
	 */
	private class WebAppInterface {

        @JavascriptInterface
		public boolean closeMe(final String json) {
            // Returns false for an untrusted page and true otherwise, even when there was no
            // activity to finish.
            if (!isPageTrusted())
                return false;
			if(getActivity() != null && !getActivity().isFinishing()) {
				getActivity().finish();
			}

			return true;
		}

        @JavascriptInterface
		public void openUrlExternal(final String json) {
            MLog.d(TAG, "openUrlExternal " + json);
            if (!isPageTrusted())
                return;
            // Expects a payload object holding a url string; a missing payload or url makes this
            // line throw on the bridge thread. The URL passes through UrlTools.fixUrl before it
            // goes to ACTION_VIEW.
            final JsonObject body = GsonTools.getJsonParser().parse(json).getAsJsonObject().get("payload").getAsJsonObject();
            final String fixedUrl = UrlTools.fixUrl(body.get("url").getAsString());
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fixedUrl));
            startActivity(browserIntent);
		}

        @JavascriptInterface
        public void openUrlInApp(final String json) {
            MLog.d(TAG, "openUrlInApp " + json);
            if (!isPageTrusted())
                return;
            final JsonObject body = GsonTools.getJsonParser().parse(json).getAsJsonObject().get("payload").getAsJsonObject();
            final String fixedUrl = UrlTools.fixUrl(body.get("url").getAsString());
            // The page opens in a child fragment inside webview_container. Adding it to the back
            // stack is what lets InternalWebviewFragment.closeSelf remove it, and
            // commitAllowingStateLoss lets the commit go through even after the activity state is
            // saved.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.webview_container, InternalWebviewFragment.newInstance(fixedUrl), InternalWebviewFragment.class.getSimpleName())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }

        @JavascriptInterface
        public void audiosyncStart(final String json) {
            MLog.d(TAG, "audiosyncStart " + json);
            if (!isPageTrusted())
                return;
            // Hands over to MainActivity; the hosting activity must be one for the cast in
            // getMainActivity to succeed.
            getMainActivity().startSyncButtonClicked();
        }

        @JavascriptInterface
        public void audiosyncStop(final String json) {
            MLog.d(TAG, "audiosyncStop " + json);
            if (!isPageTrusted())
                return;
            getMainActivity().stopSync();
		}

        @JavascriptInterface
        public void viewReady(final String json) {
            // Only logs, so it needs no trust check.
            MLog.d(TAG, "viewReady " + json);
        }

        @JavascriptInterface
        public void share(final String json) {
            MLog.d(TAG, "share " + json);
            if (!isPageTrusted())
                return;
            // Joins text, imageUrl and url in that order, one per line, skipping missing keys:
            // text A with url U gives A, a newline, then U; an empty payload shares an empty
            // string.
            String shareText = "";
            final JsonObject payload = GsonTools.getJsonParser().parse(json).getAsJsonObject().get("payload").getAsJsonObject();
            if (payload.has("text")) {
                shareText += payload.get("text").getAsString();
            }

            if (payload.has("imageUrl")) {
                if (!TextUtils.isEmpty(shareText)) {
                    shareText += "\n";
                }
                shareText += payload.get("imageUrl").getAsString();
            }

            if (payload.has("url")) {
                if (!TextUtils.isEmpty(shareText)) {
                    shareText += "\n";
                }
                shareText += payload.get("url").getAsString();
            }

            ShareTools.share(getActivity(), shareText);
        }

	}

	/**
	 * Sent after each page finishes: platform name, app and OS versions and whether record-audio
	 * permission is granted, as one JSON object argument to MercuryBridge._init.
	 */
	public void jsInit() {
        final JsonObject params = new JsonObject();
        params.addProperty("platformName", "android");
        params.addProperty("appVersion", BuildConfig.VERSION_NAME);
        params.addProperty("platformVersion", Build.VERSION.RELEASE);
        params.addProperty("isPermissionGranted", PermissionTools.isPermissionGranted(getActivity(), MainActivity.PERMISSION_RECORD_AUDIO));
        callJsFunction("MercuryBridge._init", params.toString());
	}

	public void jsSyncStarted() {
        final JsonObject params = new JsonObject();
        params.addProperty("eventName", "audio-sync-started");
        // Becomes MercuryBridge._bridge('event', {"eventName":"audio-sync-started"}); the other
        // event methods below use the same two-argument form.
        callJsFunction("MercuryBridge._bridge", "'event'," + params.toString());
	}

	public void jsSyncStopped() {
        final JsonObject params = new JsonObject();
        params.addProperty("eventName", "audio-sync-stopped");
        callJsFunction("MercuryBridge._bridge", "'event'," + params.toString());
	}

	/**
	 * Each result becomes an object with id, timestamp and confidence, kept in list order inside
	 * payload; an empty list sends an empty array.
	 */
	public void jsSyncPing(final ArrayList<IdentifyResult> results) {
        final JsonObject params = new JsonObject();
        params.addProperty("eventName", "audio-sync-ping");
        final JsonArray payload = new JsonArray();
        for (final IdentifyResult identifyResult : results) {
            final JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id", identifyResult.getId());
            jsonObject.addProperty("timestamp", identifyResult.getTimestamp());
            jsonObject.addProperty("confidence", identifyResult.getConfidence());
            payload.add(jsonObject);
        }
        params.add("payload", payload);
        callJsFunction("MercuryBridge._bridge", "'event'," + params.toString());
	}

    public void jsPermissionPing() {
        final JsonObject params = new JsonObject();
        params.addProperty("eventName", "ping-permission");
        // Here the payload is a boolean rather than an array.
        params.addProperty("payload", PermissionTools.isPermissionGranted(getActivity(), MainActivity.PERMISSION_RECORD_AUDIO));
        callJsFunction("MercuryBridge._bridge", "'event'," + params.toString());
    }

    public void jsBackPressed() {
        final JsonObject params = new JsonObject();
        params.addProperty("eventName", "back-pressed");
        callJsFunction("MercuryBridge._bridge", "'event'," + params.toString());
    }

    public void jsReturnedFromBackground() {
        final JsonObject params = new JsonObject();
        params.addProperty("eventName", "returned-from-background");
        callJsFunction("MercuryBridge._bridge", "'event'," + params.toString());
    }

    /**
     * The WebView must be used on the UI thread and callers may be on others, so the call is
     * posted there; getActivity is dereferenced, so the fragment must be attached. params goes in
     * as is, so it must already be a valid JavaScript argument list.
     */
    private void callJsFunction(final String function, final String params) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String functionUrl = "javascript:" + function + "(" + params + ")";
                MLog.d(TAG, "callJsFunction " + functionUrl);
                mWebView.loadUrl(functionUrl);
            }
        });
    }

    /**
     * Page for in-app links: a WebView with JavaScript but no bridge, closed by the back key or
     * the back button, which pop the parent's child back stack.
     */
    public static class InternalWebviewFragment extends Fragment {

        public static InternalWebviewFragment newInstance(final String url) {
            final InternalWebviewFragment internalWebviewFragment = new InternalWebviewFragment();
            final Bundle bundle = new Bundle();
            // The URL travels in the arguments Bundle so it survives fragment re-creation;
            // onViewCreated reads it under the same key.
            bundle.putString("key_url", url);
            internalWebviewFragment.setArguments(bundle);
            return (internalWebviewFragment);
        }

        @Nullable
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_internal_webview, container, false);
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
            final WebView internalWebview = view.findViewById(R.id.internal_webview);

            if (getArguments() != null) {
                final String url = getArguments().getString("key_url");
                if (url != null) {
                    // An empty WebViewClient keeps link clicks inside this WebView rather than
                    // handing them to another app.
                    internalWebview.setWebViewClient(new WebViewClient() {
                    });
                    internalWebview.getSettings().setJavaScriptEnabled(true);
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN)
                        internalWebview.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    internalWebview.loadUrl(url);
                }
            }

            // Focus is needed so the key listener below receives the back key.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                    boolean handled = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Key down and key up both come here; one press closes one page.
                        if (event.getAction() == KeyEvent.ACTION_UP)
                            closeSelf();
                        // Both down and up are consumed, so the activity's own back handling never
                        // sees them.
                        handled = true;
                    }
                    return (handled);
                }
            });

            final View backButton = view.findViewById(R.id.back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    closeSelf();
                }
            });
        }

        private void closeSelf() {
            // Works only while nested in a parent fragment, as openUrlInApp adds it; popping
            // removes the top back stack entry, which is this page.
            getParentFragment().getChildFragmentManager().popBackStack();
        }
    };

    /**
     * Receives the message filled by requestFocusNodeHref in onCreateWindow and opens its url
     * entry with ACTION_VIEW; a message without a url is ignored.
     */
    private Handler mImgUrlHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            final String url = (String) msg.getData().get("url");
            if (url != null) {
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        }
    };

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Only the file picker request is handled. On success the single-Uri callback gets
		// intent.getData(), otherwise the array callback gets the URIs; on cancel or failure
		// whichever callback is pending gets null so the page's file input completes.
		if (requestCode == REQUEST_CODE_FILE_PICKER) {
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null) {
					if (mFileUploadCallbackFirst != null) {
						mFileUploadCallbackFirst.onReceiveValue(intent.getData());
						mFileUploadCallbackFirst = null;
					} else if (mFileUploadCallbackSecond != null) {
						Uri[] dataUris = null;

						try {
							// A single pick arrives as the data string and gives a one-element
							// array; a multiple pick arrives as ClipData, so three files give an
							// array of three; with neither, the callback gets null.
							if (intent.getDataString() != null) {
								dataUris = new Uri[] { Uri.parse(intent.getDataString()) };
							} else {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									if (intent.getClipData() != null) {
										final int numSelectedFiles = intent.getClipData().getItemCount();

										dataUris = new Uri[numSelectedFiles];

										for (int i = 0; i < numSelectedFiles; i++) {
											dataUris[i] = intent.getClipData().getItemAt(i).getUri();
										}
									}
								}
							}
						}
						catch (final Exception ignored) { }

						mFileUploadCallbackSecond.onReceiveValue(dataUris);
						mFileUploadCallbackSecond = null;
					}
				}
			} else {
				if (mFileUploadCallbackFirst != null) {
					mFileUploadCallbackFirst.onReceiveValue(null);
					mFileUploadCallbackFirst = null;
				} else if (mFileUploadCallbackSecond != null) {
					mFileUploadCallbackSecond.onReceiveValue(null);
					mFileUploadCallbackSecond = null;
				}
			}
		}
	}
}

/*
 * Looks up a post's thumbnail URL through Instagram's public oEmbed endpoint, caching up to 50
 * results by post URL. Also opens a post in the Instagram app, or falls back to any app that
 * handles the URL.
 */
package co.evrato.mercury.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.LruCache;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.Observer;

public class InstagramTools {

    private static final LruCache<String, String> thumbnailCache = new LruCache<String, String>(50);

    /**
     * The result reaches observer.update with a null Observable and a two-element array of
     * statusURL and thumbnailUrl. A cache hit calls back at once on the caller's thread; a miss
     * calls back later on a new thread, with thumbnailUrl null if the fetch or parse failed.
     */
    public static void extractPictureUrl(final String statusURL, final Observer observer) {
        String thumbnailUrl = thumbnailCache.get(statusURL);
        if (thumbnailUrl == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String thumbnailUrl = null;
                    try {
                        String json = HttpTools.httpGet("https://api.instagram.com/oembed/?url=" + URLEncoder.encode(statusURL, "UTF-8"));
                        JsonObject rootObject = new JsonParser().parse(json).getAsJsonObject();
                        thumbnailUrl = rootObject.get("thumbnail_url").getAsString();
                        // Only successful lookups are cached, so a failed post is fetched again on
                        // the next call.
                        thumbnailCache.put(statusURL, thumbnailUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    observer.update(null, new String[]{statusURL, thumbnailUrl});
                }
            }).start();
        } else {
            observer.update(null, new String[]{statusURL, thumbnailUrl});
        }
    }

    public static void openInstagramPost(Context ctx, String url) {
        Uri uri = Uri.parse(url);
        try {
            // getLaunchIntentForPackage returns null when the app is not installed, making
            // setComponent throw. The catch then falls back to a generic VIEW intent, as it does
            // for any other failure here, such as the target activity not being found.
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
            intent.setComponent(new ComponentName("com.instagram.android", "com.instagram.android.activity.UrlHandlerActivity"));
            intent.setData(uri);
            ctx.startActivity(intent);
        } catch (Exception e) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

}

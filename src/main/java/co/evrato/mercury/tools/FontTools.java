/*
 * Applies a font from the app's assets to a TextView, loading each asset path once and caching the
 * Typeface by that path for later calls.
 */
package co.evrato.mercury.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Hashtable;

public class FontTools {

    public static void setFont(Context ctx, TextView textView, String fontPath) {
        Typeface tf = TypefaceCache.getTypeface(fontPath, ctx);
        textView.setTypeface(tf);
    }

    static class TypefaceCache {

        /**
         * Hashtable keeps concurrent get and put consistent; two threads that miss together may
         * each load the font, and the later put wins.
         */
        private static Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

        public static Typeface getTypeface(String fontPath, Context context) {
            Typeface typeFace = cache.get(fontPath);
            if (typeFace == null) {
                try {
                    typeFace = Typeface.createFromAsset(context.getAssets(), fontPath);
                } catch (Exception e) {
                    // Failed loads are not cached, so every later call for that path tries the
                    // asset again.
                    return null;
                }
                cache.put(fontPath, typeFace);
            }
            return typeFace;
        }

    }

}

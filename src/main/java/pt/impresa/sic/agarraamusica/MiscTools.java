/*
 * Static helpers with no shared state, callable in any order. One copies a bundled asset into a
 * directory by streaming it through a shared chunked copy routine. Another checks whether Google
 * Play Services is usable and, when the problem is one the user can fix, shows the platform's
 * resolution dialog. The last picks a localized "Choose a file" label by matching the default
 * locale's three-letter lowercase language code against a fixed set and decoding the matching
 * Base64 text as UTF-8, with English as the fallback.
 */
package pt.impresa.sic.agarraamusica;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class MiscTools {

    /**
     * The same filename is used both as the asset path and as the name of the new file under dir,
     * so a name with subfolders needs those folders to already exist under dir. FileOutputStream
     * overwrites any existing file at that path. The returned File points to the written copy.
     */
    public static File copyAssetToDir(Context context, String filename, File dir) throws IOException {
        String newFileNameString = dir.getPath() + File.separator + filename;

        AssetManager assetManager = context.getResources().getAssets();

        InputStream in = assetManager.open(filename);
        OutputStream out = new FileOutputStream(newFileNameString);

        copyFile(in, out);

        return new File(newFileNameString);
    }

    /**
     * Each pass reads up to 1024 bytes and writes only the count actually read, so a short final
     * chunk is not padded. The loop ends when read returns -1 at end of stream. Neither stream is
     * flushed or closed here; that stays with the caller.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns true only when the availability check reports SUCCESS. In every other case it
     * returns false at once, without waiting for the user to act on any dialog.
     */
    public static boolean isPlayServicesInstalled(final Activity activity) {
        // Check if Google Play Services is installed
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int code = apiAvailability.isGooglePlayServicesAvailable(activity);

        if (code != ConnectionResult.SUCCESS) {
            // For a user-resolvable code the error dialog is built and shown on the UI thread, so
            // this method can be called from a background thread. The value 9000 is passed as the
            // dialog's request code. Non-resolvable codes are only logged.
            if (apiAvailability.isUserResolvableError(code)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        apiAvailability.getErrorDialog(activity, code, 9000).show();
                    }
                });
            } else {
                Log.e(MiscTools.class.getSimpleName(), "checkPlayServicesInstalled this device is not supported");
            }

            return false;
        }

        return true;
    }

    /**
     * Get the file upload prompt label for the default Locale, decoded from Base64.
     * Falls back to English.
     *
     * @return the decoded prompt label
     */
    public static String getFileUploadPromptLabel() {

        // Default to English
        String label = "Choose a file";

        // Get the default Locale language in ISO3 format
        String lang = "eng";

        // getISO3Language can throw when the locale has no three-letter code, in which case lang
        // keeps "eng", matches no branch and the English label is used. Lowercasing with Locale.US
        // keeps the comparison independent of the device's own case rules.
        try {
            lang = Locale.getDefault().getISO3Language().toLowerCase(Locale.US);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Decode the prompt label for the language
        try {
            // Chinese
            if (lang.equals("zho")) {
                // Each branch replaces the English default with a decoded label only when lang
                // exactly equals its three-letter code. Any language not listed falls through all
                // branches and keeps the English text.
                label = decodeBase64("6YCJ5oup5LiA5Liq5paH5Lu2");
            }
            // Spanish
            else if (lang.equals("spa")) {
                label = decodeBase64("RWxpamEgdW4gYXJjaGl2bw==");
            }
            // Hindi
            else if (lang.equals("hin")) {
                label = decodeBase64("4KSP4KSVIOCkq+CkvOCkvuCkh+CksiDgpJrgpYHgpKjgpYfgpII=");
            }
            // Bengali
            else if (lang.equals("ben")) {
                label = decodeBase64("4KaP4KaV4Kaf4Ka/IOCmq+CmvuCmh+CmsiDgpqjgpr/gprDgp43gpqzgpr7gpprgpqg=");
            }
            // Arabic
            else if (lang.equals("ara")) {
                label = decodeBase64("2KfYrtiq2YrYp9ixINmF2YTZgSDZiNin2K3Yrw==");
            }
            // Portuguese
            else if (lang.equals("por")) {
                label = decodeBase64("RXNjb2xoYSB1bSBhcnF1aXZv");
            }
            // Russian
            else if (lang.equals("rus")) {
                label = decodeBase64("0JLRi9Cx0LXRgNC40YLQtSDQvtC00LjQvSDRhNCw0LnQuw==");
            }
            // Japanese
            else if (lang.equals("jpn")) {
                label = decodeBase64("MeODleOCoeOCpOODq+OCkumBuOaKnuOBl+OBpuOBj+OBoOOBleOBhA==");
            }
            // Punjabi
            else if (lang.equals("pan")) {
                label = decodeBase64("4KiH4Kmx4KiVIOCoq+CovuCoh+CosiDgqJrgqYHgqKPgqYs=");
            }
            // German
            else if (lang.equals("deu")) {
                label = decodeBase64("V8OkaGxlIGVpbmUgRGF0ZWk=");
            }
            // Javanese
            else if (lang.equals("jav")) {
                label = decodeBase64("UGlsaWggc2lqaSBiZXJrYXM=");
            }
            // Malay
            else if (lang.equals("msa")) {
                label = decodeBase64("UGlsaWggc2F0dSBmYWls");
            }
            // Telugu
            else if (lang.equals("tel")) {
                label = decodeBase64("4LCS4LCVIOCwq+CxhuCxluCwsuCxjeCwqOCxgSDgsI7gsILgsJrgsYHgsJXgsYvgsILgsKHgsL8=");
            }
            // Vietnamese
            else if (lang.equals("vie")) {
                label = decodeBase64("Q2jhu41uIG3hu5l0IHThuq1wIHRpbg==");
            }
            // Korean
            else if (lang.equals("kor")) {
                label = decodeBase64("7ZWY64KY7J2YIO2MjOydvOydhCDshKDtg50=");
            }
            // French
            else if (lang.equals("fra")) {
                label = decodeBase64("Q2hvaXNpc3NleiB1biBmaWNoaWVy");
            }
            // Marathi
            else if (lang.equals("mar")) {
                label = decodeBase64("4KSr4KS+4KSH4KSyIOCkqOCkv+CkteCkoeCkvg==");
            }
            // Tamil
            else if (lang.equals("tam")) {
                label = decodeBase64("4K6S4K6w4K+BIOCuleCvh+CuvuCuquCvjeCuquCviCDgrqTgr4fgrrDgr43grrXgr4E=");
            }
            // Urdu
            else if (lang.equals("urd")) {
                label = decodeBase64("2KfbjNqpINmB2KfYptmEINmF24zauiDYs9uSINin2YbYqtiu2KfYqCDaqdix24zaug==");
            }
            // Farsi (Iranian or Persian)
            else if (lang.equals("fas")) {
                label = decodeBase64("2LHYpyDYp9mG2KrYrtin2Kgg2qnZhtuM2K8g24zaqSDZgdin24zZhA==");
            }
            // Turkish
            else if (lang.equals("tur")) {
                label = decodeBase64("QmlyIGRvc3lhIHNlw6dpbg==");
            }
            // Italian
            else if (lang.equals("ita")) {
                label = decodeBase64("U2NlZ2xpIHVuIGZpbGU=");
            }
            // Thai
            else if (lang.equals("tha")) {
                label = decodeBase64("4LmA4Lil4Li34Lit4LiB4LmE4Lif4Lil4LmM4Lir4LiZ4Li24LmI4LiH");
            }
            // Gujarati
            else if (lang.equals("guj")) {
                label = decodeBase64("4KqP4KqVIOCqq+CqvuCqh+CqsuCqqOCrhyDgqqrgqrjgqoLgqqY=");
            }
        } catch (Exception e) {
        }

        // If a decode throws, the empty catch leaves label at its last value, so the English
        // default is returned.
        return label;
    }

    /**
     * Decode the string from Base64 to UTF-8.
     *
     * @param s the string to be decoded
     * @return the string decoded
     */
    private static String decodeBase64(String s) throws IllegalArgumentException, UnsupportedEncodingException {
        // Base64.DEFAULT accepts standard Base64 with padding and ignores line breaks. The decoded
        // bytes are read as UTF-8, which is needed for the non-Latin scripts. Malformed input
        // makes decode throw IllegalArgumentException, which the caller swallows.
        return new String(Base64.decode(s, Base64.DEFAULT), "UTF-8");
    }
}

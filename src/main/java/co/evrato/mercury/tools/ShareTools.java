/*
 * Shares plain text with ACTION_SEND through an untitled chooser, so the user picks the target app
 * each time instead of a remembered default opening directly.
 */
package co.evrato.mercury.tools;

import android.content.Context;
import android.content.Intent;

public class ShareTools {

    private ShareTools() {}

    /**
     * The system share sheet with the text.
     */
    public static void share(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }

}

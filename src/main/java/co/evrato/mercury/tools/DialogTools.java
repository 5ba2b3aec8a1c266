/*
 * Builds and shows a dialog with a message, an optional title, an optional negative button and a
 * positive button. The two shorter overloads pass null for the title, and the shortest also passes
 * null for the negative button, so all of them reach the full version. Each button closes the
 * dialog before calling its View.OnClickListener with a null view, so listeners must not rely on
 * their argument.
 */
package co.evrato.mercury.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

public class DialogTools {

    public static AlertDialog showDialog(Context ctx, int theme, String message, String positiveButton,
                                         final View.OnClickListener positiveListener) {
        return showDialog(ctx, theme, message, null, null, positiveButton, positiveListener);
    }

    public static AlertDialog showDialog(Context ctx, int theme, String message, String negativeButton,
                                         final View.OnClickListener negativeListener, String positiveButton,
                                         final View.OnClickListener positiveListener) {
        return showDialog(ctx, theme, null, message, negativeButton, negativeListener, positiveButton, positiveListener);
    }

    public static AlertDialog showDialog(Context ctx, int theme, String title, String message, String negativeButton,
                                         final View.OnClickListener negativeListener, String positiveButton,
                                         final View.OnClickListener positiveListener) {

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx, theme);
        // A null or empty title leaves the dialog without a title.
        if (!TextUtils.isEmpty(title)) {
            alertBuilder.setTitle(title);
        }
        alertBuilder.setMessage(message);
        // The back key and touches outside do not close it, so the user has to answer through a
        // button.
        alertBuilder.setCancelable(false);
        // The negative button is added only when its text is non-null; its listener may still be
        // null, in which case the button just closes the dialog.
        if (negativeButton != null) {
            alertBuilder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if (negativeListener != null) {
                        negativeListener.onClick(null);
                    }
                }
            });
        }
        // The positive button is set on every call, whether or not a listener was given.
        alertBuilder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (positiveListener != null) {
                    positiveListener.onClick(null);
                }
            }
        });

        AlertDialog alertDialog = alertBuilder.create();
        // Shown before returning, so the caller receives a dialog already on screen and can
        // dismiss it later.
        alertDialog.show();
        return alertDialog;
    }

}

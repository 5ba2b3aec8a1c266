/*
 * Wraps the support-library runtime-permission calls for one permission at a time. It can check
 * the permission, request it, detect a permanent denial after a refusal, and send the user to the
 * app's settings page to grant it there.
 */
package co.evrato.mercury.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionTools {

    private PermissionTools() {}

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the system prompt; the answer comes to the activity's onRequestPermissionsResult with
     * requestCode.
     */
    public static void requirePermission(Activity activity, String permission, int requestCode) {
        // The array holds one permission, so each array passed to onRequestPermissionsResult has
        // one entry for it.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Read after a denial: when the system no longer lets a rationale be shown, the user checked
     * "never ask again".
     */
    public static boolean isPermissionNeverAskAgainChecked(Activity activity, String permission) {
        // The rationale flag is also false before the first request, so the result means
        // never-ask-again only when read after a denial.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * This app's details screen in the system settings, where its permissions are granted.
     */
    public static void openAppPermissionScreen(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

}

/*
 * Reacts to a refreshed Firebase token by starting FcmRegistrationIntentService with no extras, so
 * it falls back to the SNS settings it stored earlier.
 */
package co.evrato.mercury.push;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmFirebaseListener extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, FcmRegistrationIntentService.class);
        startService(intent);
    }
}

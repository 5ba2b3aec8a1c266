/*
 * Robolectric shadow for GoogleApiAvailability: isGooglePlayServicesAvailable reports SUCCESS
 * while the static flag is set, and otherwise calls the real method.
 */
package pt.impresa.sic.agarraamusica;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A Robolectric phone has no Play services; a test that needs them sets available.
 */
@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class PlayServicesShadow {

    /**
     * Static, so it holds for the whole test; the resetter puts it back to false between tests.
     */
    static boolean available;

    @RealObject
    private GoogleApiAvailability realObject;

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        // The @Direct call through Real runs the library's own code, bypassing this shadow, so it
        // does not recurse.
        return available ? ConnectionResult.SUCCESS
                : reflector(Real.class, realObject).isGooglePlayServicesAvailable(context);
    }

    @Resetter
    public static void reset() {
        available = false;
    }

    @ForType(GoogleApiAvailability.class)
    interface Real {
        @Direct
        int isGooglePlayServicesAvailable(Context context);
    }
}

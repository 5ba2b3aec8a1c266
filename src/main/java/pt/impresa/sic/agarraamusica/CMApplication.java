/*
 * Application entry point: onCreate sets up MLog before anything else runs, and isPROD tells the
 * build flavours apart.
 */
package pt.impresa.sic.agarraamusica;

import android.app.Application;

import co.evrato.mercury.MLog;

/**
 * Starts the log (console and log file) before any screen or service runs.
 */
public class CMApplication extends Application {

    /**
     * True for the "prod" flavour, whose config comes from BuildConfig.CONFIG_URL_PROD.
     */
    public static boolean isPROD() {
        return "prod".equals(BuildConfig.FLAVOR);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            MLog.init(new MLog.Builder().console().file(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package de.pelrivo.chromecast;

import android.util.Log;

/**
 * Cast support. The app enables it only when Play services are present, so cast code runs only
 * after enableCastFeature(true).
 */
public class KonsoleCast {
    private static final String TAG = KonsoleCast.class.getSimpleName();
    private static boolean castFeatureEnabled = false;

    public static void enableCastFeature(boolean enable) {
        Log.d(TAG, "enableCastFeature :: " + enable);
        castFeatureEnabled = enable;
    }
}

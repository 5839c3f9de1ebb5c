package de.pelrivo.webapp.library.timer;

import android.content.Context;
import android.util.Log;

/**
 * Timers of the web app. None is configured in this app, so init only marks the start.
 */
public class TimerManager {
    private static final String TAG = TimerManager.class.getSimpleName();

    public static void init(Context context) {
        Log.d(TAG, "init");
    }
}

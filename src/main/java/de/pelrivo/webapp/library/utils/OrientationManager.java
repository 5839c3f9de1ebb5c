/*
 * Turns raw sensor degrees into a two-valued orientation kept in currentOrientation and calls the
 * one registered listener only when that value flips; readings arrive only while the inherited
 * enable() is in effect.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

/**
 * Follows the device rotation and reports it as Configuration.ORIENTATION_PORTRAIT or
 * ORIENTATION_LANDSCAPE, once per change.
 */
public class OrientationManager extends OrientationEventListener {
    private static OrientationManager instance;

    private OrientationChangeListener listener;
    /**
     * Starts as UNDEFINED, so the first known reading always reaches the listener.
     */
    private int currentOrientation = Configuration.ORIENTATION_UNDEFINED;

    public interface OrientationChangeListener {
        void onOrientationChanged(int currentOrientation);
    }

    private OrientationManager(Context context) {
        // Only the first caller's context is used; the application context keeps the static
        // instance from holding an Activity.
        super(context.getApplicationContext());
    }

    public static OrientationManager getInstance(Context context) {
        if (instance == null) {
            instance = new OrientationManager(context);
        }
        return instance;
    }

    public void setOrientationChangedListener(OrientationChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Degrees from the sensor: around 90 and 270 are landscape, the rest portrait.
     */
    @Override
    public void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        // Bounds are exclusive: 90 and 300 give landscape, while 45, 135, 225 and 315 give
        // portrait.
        int orientation = (degrees > 45 && degrees < 135) || (degrees > 225 && degrees < 315)
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        if (orientation != currentOrientation) {
            currentOrientation = orientation;
            if (listener != null) {
                listener.onOrientationChanged(orientation);
            }
        }
    }
}

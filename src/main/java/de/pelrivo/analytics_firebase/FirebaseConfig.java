/*
 * Loads the analytics event names, the parameter keys and the car-tracking switch from Android
 * resources once, when the object is built. All fields are final, so a new instance must be built
 * to pick up values from a different Context.
 */
package de.pelrivo.analytics_firebase;

import android.content.Context;

import androidx.annotation.NonNull;

public class FirebaseConfig {

    public final String streamStart;
    public final String streamStop;

    public final String streamStartCar;
    public final String streamStopCar;

    public final String streamName;
    public final String streamDuration;

    public final boolean enableAutoTracking;


    /**
     * Context.getString and Resources.getBoolean throw Resources.NotFoundException if an entry is
     * missing, so construction fails rather than leaving a field null.
     */
    public FirebaseConfig(Context context) {
        streamStart = context.getString(R.string.stream_start_key);
        streamStop = context.getString(R.string.stream_stop_key);

        streamStartCar = context.getString(R.string.stream_start_car_key);
        streamStopCar = context.getString(R.string.stream_stop_car_key);

        streamName = context.getString(R.string.stream_name_key);
        streamDuration = context.getString(R.string.stream_duration_key);

        // FirebaseTrackingHelper checks this flag only for the car start and stop events.
        enableAutoTracking = context.getResources().getBoolean(R.bool.enable_auto_tracking);
    }


    /**
     * Used by FirebaseTrackingHelper.init to log the loaded keys.
     */
    @NonNull
    @Override
    public String toString() {
        return "FirebaseConfig{" +
                "streamStart='" + streamStart + '\'' +
                ", streamStop='" + streamStop + '\'' +
                ", streamStartCar='" + streamStartCar + '\'' +
                ", streamStopCar='" + streamStopCar + '\'' +
                ", streamName='" + streamName + '\'' +
                ", streamDuration='" + streamDuration + '\'' +
                ", enableAutoTracking=" + enableAutoTracking +
                '}';
    }
}

/*
 * Lazily created singleton around the Firebase Analytics SDK. init must run first: until it does,
 * the analytics handle and config are null and every tracking method returns without logging. A
 * stream start records the stream name and a start time. The matching stop sends the elapsed
 * seconds and then clears both values. Car and non-car events share that timing state. Consent
 * calls fetch their own SDK instance, so they work even before init.
 */
package de.pelrivo.analytics_firebase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FirebaseTrackingHelper {

    /**
     * Created by the first getInstance call; whichever overload runs first decides which
     * constructor builds it.
     */
    private static FirebaseTrackingHelper mInstance;
    /**
     * Null until init or the deprecated constructor runs. clean does not reset it, so trackEvent
     * keeps working after clean while the stream methods stop, because the config is cleared.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    private static final String TAG = "FirebaseTracking";

    /**
     * An empty string and a zero mean that no stream is being timed. Both car and non-car starts
     * overwrite these values.
     */
    private String currentStream = "";
    private long startTS = 0;

    /**
     * Null before init and after clean; every stream method returns early while it is null.
     */
    private FirebaseConfig mFirebaseConfig = null;

    private FirebaseTrackingHelper() {
    }


    /**
     * Sets up both the analytics handle and the config at once, so no separate init call is needed
     * on this path.
     */
    @Deprecated
    private FirebaseTrackingHelper(Context ctx) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);

        mFirebaseConfig = new FirebaseConfig(ctx);
    }

    /**
     * Once an instance exists, ctx is ignored, so a later call with a different context changes
     * nothing.
     */
    @Deprecated
    public static FirebaseTrackingHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new FirebaseTrackingHelper(ctx);
        }

        return mInstance;
    }


    /**
     * Builds an empty helper; init(Context) must be called before any event is logged.
     */
    public static FirebaseTrackingHelper getInstance() {
        if (mInstance == null) {
            mInstance = new FirebaseTrackingHelper();
        }

        return mInstance;
    }


    /**
     * Can be called again; each call replaces both the SDK handle and the config.
     */
    public void init(Context context) {
        Log.d(TAG, "init");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        mFirebaseConfig = new FirebaseConfig(context);

        Log.d(TAG, "Firebase Tracking Config :: " + mFirebaseConfig);
    }

    public void clean() {
        Log.d(TAG, "clean");

        currentStream = "";
        startTS = 0;

        mFirebaseConfig = null;
    }


    /**
     * The local variable hides the field, so consent is applied through an instance fetched from
     * this context and does not require init.
     */
    public void setFirebaseAnalyticsConsent(Context context, boolean consentGranted) {
        Log.d(TAG, "setFirebaseAnalyticsConsent :: " + consentGranted);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // Enable/disable Analytics data collection
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(consentGranted);

        // Enable/disable Ads Personalisation and FireBase Analytics by setting Consent
        final FirebaseAnalytics.ConsentStatus status = consentGranted
                ? FirebaseAnalytics.ConsentStatus.GRANTED
                : FirebaseAnalytics.ConsentStatus.DENIED;

        // The same status is put on all four consent types, so analytics and ad consent are always
        // granted or denied together.
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, status);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, status);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, status);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, status);

        mFirebaseAnalytics.setConsent(consentMap);
    }


    /**
     * Needs only the SDK handle, not the config, so it works after clean as long as init ran once.
     */
    public void trackEvent(String event, Bundle extras) {
        if (mFirebaseAnalytics == null) {
            return;
        }

        Log.d(TAG, "trackEvent :: " + event);

        // StringUtils.isEmpty is true for both null and "", so both are rejected.
        if (StringUtils.isEmpty(event)) {
            Log.e(TAG, "trackEvent :: EMPTY Event !!");
            return;
        }

        // When extras are given, that caller's Bundle is passed on as-is rather than copied.
        Bundle passExtras = (extras == null) ? new Bundle() : extras;

        mFirebaseAnalytics.logEvent(event, passExtras);
    }


    public void onStreamStart(String stream, Bundle extras) {
        if ((mFirebaseAnalytics == null) || (mFirebaseConfig == null)) {
            return;
        }

        Log.d(TAG, mFirebaseConfig.streamStart + " :: " + stream);

        if (StringUtils.isEmpty(stream)) {
            Log.e(TAG, mFirebaseConfig.streamStart + " :: EMPTY Stream !!");
            return;
        }

        // A second start overwrites the first without logging a stop, so the earlier stream's time
        // is lost.
        currentStream = stream;
        startTS = System.currentTimeMillis();

        Bundle passExtras = (extras == null) ? new Bundle() : extras;

        // When extras are given, the stream name is written into the caller's own Bundle.
        passExtras.putString(mFirebaseConfig.streamName, currentStream);

        mFirebaseAnalytics.logEvent(mFirebaseConfig.streamStart, passExtras);
    }


    public void onStreamStartCar(String stream, Bundle extras) {
        if (mFirebaseAnalytics == null) {
            return;
        }

        if (mFirebaseConfig == null) {
            return;
        }

        // Only the car variants check this flag; onStreamStart logs whatever its value.
        if (!mFirebaseConfig.enableAutoTracking) {
            Log.w(TAG, "AndroidAuto Firebase events disabled");
            return;
        }

        Log.d(TAG, mFirebaseConfig.streamStartCar + " :: " + stream);

        if (StringUtils.isEmpty(stream)) {
            Log.e(TAG, mFirebaseConfig.streamStartCar + " :: EMPTY Stream !!");
            return;
        }

        currentStream = stream;
        startTS = System.currentTimeMillis();

        Bundle passExtras = (extras == null) ? new Bundle() : extras;

        passExtras.putString(mFirebaseConfig.streamName, currentStream);

        mFirebaseAnalytics.logEvent(mFirebaseConfig.streamStartCar, passExtras);
    }


    public void onStreamStop(String stream, Bundle extras) {
        if ((mFirebaseAnalytics == null) || (mFirebaseConfig == null)) {
            return;
        }

        Log.d(TAG, mFirebaseConfig.streamStop + " :: " + stream);

        if (StringUtils.isEmpty(stream)) {
            Log.e(TAG, mFirebaseConfig.streamStop + " :: EMPTY Stream !!");
            return;
        }

        Bundle passExtras = (extras == null) ? new Bundle() : extras;

        passExtras.putString(mFirebaseConfig.streamName, stream);

        // Case is ignored when comparing names. Example: start at 10,000 ms and stop at 75,500 ms
        // gives 65,500 / 1000 = 65 seconds, because integer division drops the fraction. A
        // different stream, or no recorded start (currentStream is empty), gives 0.
        long streamDuration = StringUtils.equalsIgnoreCase(stream, currentStream) ? ((System.currentTimeMillis() - startTS) / 1000L) : 0;

        passExtras.putLong(mFirebaseConfig.streamDuration, streamDuration);

        mFirebaseAnalytics.logEvent(mFirebaseConfig.streamStop, passExtras);

        // The timing state is cleared even when the stopped stream did not match, which also ends
        // the timing of the stream that was running.
        startTS = 0;
        currentStream = "";
    }


    public void onStreamStopCar(String stream, Bundle extras) {
        if ((mFirebaseAnalytics == null) || (mFirebaseConfig == null)) {
            return;
        }

        // This log line is written before the auto-tracking check, so it appears even when the car
        // event is then dropped.
        Log.d(TAG, mFirebaseConfig.streamStopCar + " :: " + stream);

        if (!mFirebaseConfig.enableAutoTracking) {
            Log.w(TAG, "AndroidAuto Firebase events disabled");
            return;
        }

        if (StringUtils.isEmpty(stream)) {
            Log.e(TAG, mFirebaseConfig.streamStopCar + " :: EMPTY Stream !!");
            return;
        }

        Bundle passExtras = (extras == null) ? new Bundle() : extras;

        passExtras.putString(mFirebaseConfig.streamName, stream);

        // Because timing state is shared, a car stop whose name matches a non-car start still gets
        // the full elapsed duration.
        long streamDuration = StringUtils.equalsIgnoreCase(stream, currentStream) ? ((System.currentTimeMillis() - startTS) / 1000L) : 0;

        passExtras.putLong(mFirebaseConfig.streamDuration, streamDuration);

        mFirebaseAnalytics.logEvent(mFirebaseConfig.streamStopCar, passExtras);

        startTS = 0;
        currentStream = "";
    }

}

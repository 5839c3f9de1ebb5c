/*
 * Checks, under Robolectric with the Firebase Analytics shadow, that the app's Firebase tracker
 * turns stream start and stop calls, including the car variants, into logged events that carry the
 * stream name, with a duration on the stop event. It also checks that withdrawing consent turns
 * collection off and denies all four consent types. setUp empties the shadow's static lists before
 * each test, because those lists outlive any single test instance.
 */
package de.pelrivo.analytics_firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalytics;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The helper's package is instrumented, so its System.currentTimeMillis follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseAnalytics.class, instrumentedPackages = {"com.google.firebase.analytics", "de.pelrivo.analytics_firebase"})
public class FirebaseAnalyticsTrackingTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final FirebaseAnalytics tracker = app.getFirebaseTracker();

    @Before
    public void setUp() {
        // Static lists keep entries from earlier tests in the same JVM, so without clearing them
        // the index-based checks below would read stale calls.
        ShadowFirebaseAnalytics.calls.clear();
        ShadowFirebaseAnalytics.eventParams.clear();
    }

    @Test
    public void playedStreamLogsStartAndStopWithDurationAndConsentSetsAllTypes() {
        assertTrue(tracker instanceof FirebaseAnalyticsImpl);
        tracker.onStreamStart("Radio One");
        // The start and stop times both come from Robolectric's clock, so 65900 ms of idling gives
        // a stop duration of 65, with the fractional second dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65900));
        tracker.onStreamStop("Radio One");
        tracker.onStreamStartCar("Radio Two");
        tracker.onStreamStopCar("Radio Two");
        app.onFirebaseConsent(false);
        // Consent false produces two separate calls: collection switched off, then a consent map
        // that denies every type.
        assertEquals(Arrays.asList("stream_start", "stream_stop", "stream_start_car", "stream_stop_car", "collection false",
                "consent {AD_STORAGE=DENIED, ANALYTICS_STORAGE=DENIED, AD_USER_DATA=DENIED, AD_PERSONALIZATION=DENIED}"),
                ShadowFirebaseAnalytics.calls);
        // Only logEvent adds a bundle, so index 3 here is stream_stop_car even though it is the
        // fourth entry in calls; the collection and consent calls add nothing.
        List<Bundle> params = ShadowFirebaseAnalytics.eventParams;
        assertEquals("Radio One", params.get(0).getString("stream_name"));
        assertEquals("Radio One", params.get(1).getString("stream_name"));
        assertEquals(65, params.get(1).getLong("stream_duration"));
        assertEquals("Radio Two", params.get(3).getString("stream_name"));
    }
}

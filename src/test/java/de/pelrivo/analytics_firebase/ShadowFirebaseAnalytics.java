/*
 * Replaces Firebase Analytics' event, collection and consent calls with recorders that append to
 * two static lists. calls gets one string per call, in call order. eventParams gets a bundle only
 * for logged events, so its indices count events alone. Tests must clear both lists themselves.
 */
package de.pelrivo.analytics_firebase;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records what reaches Firebase Analytics' logging and consent calls (getInstance stays real).
 */
@Implements(FirebaseAnalytics.class)
public class ShadowFirebaseAnalytics {
    public static final List<String> calls = new ArrayList<>();
    public static final List<Bundle> eventParams = new ArrayList<>();

    @Implementation
    protected void logEvent(String name, Bundle params) {
        calls.add(name);
        eventParams.add(params);
    }

    @Implementation
    protected void setAnalyticsCollectionEnabled(boolean enabled) {
        calls.add("collection " + enabled);
    }

    @Implementation
    protected void setConsent(Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent) {
        calls.add("consent " + consent);
    }
}

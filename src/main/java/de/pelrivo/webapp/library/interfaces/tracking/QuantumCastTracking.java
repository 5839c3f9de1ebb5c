/*
 * Declares the contract for a tracking component. It records stream, push-notification and screen
 * events, stores user consent and reacts to app foreground and background, network and config
 * changes. Defaults cover event batches of 10 with a 120-second limit, no stream config fetch, and
 * empty handlers for Android Auto and network changes, so an implementation overrides only what it
 * needs.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import de.pelrivo.webapp.library.player.Player;

public interface QuantumCastTracking {

    String TAG = "QuantumCastTracking";
    String QUANTUM_CAST_USER_CONSENT_PREF_KEY = "quantumcast.user.consent.pref";

    String IMPL_CLASS_NAME = "de.pelrivo.quantum.tracking.impl.QuantumCastAppTrackingImpl";

    /**
     * The three notification states passed to pushNotificationEvent.
     */
    enum NotificationEvent {
        RECEIVED,
        OPENED,
        REMOVED
    }

    void init(Context context);

    default void onAndroidAutoOpened(Context context) {}

    void streamEvent(Context context,
                     QuantumCastStreamEvent qc_stream_event,
                     Player.QuantumTrackingData trackingData
    );

    void pushNotificationEvent(Context context, NotificationEvent event, String pushEventPayload);

    void screenEvent(Context context, String screenName, String screenClass);

    void setUserConsent(Context context, boolean userConsent);

    boolean getUserConsent(Context context);

    default boolean needToFetchStreamConfigData() {return false;}

    default int getMaxEventBundleSize() {return 10;}

    default int getMaxEventTimeLimitInSecs() {return 120;}

    void onBaseConfigDocUpdated();

    void onAppForeground(Context context);

    void onAppBackground(Context context);

    default void onNetworkAvailable() {}

    default void onNetworkUnavailable() {}

    boolean isEnabled();

    String getQuantumCastCustomerAccountId(Context context);

    String getListenerId(Context context);

    /**
     * Reset
     */
    void clean();

}

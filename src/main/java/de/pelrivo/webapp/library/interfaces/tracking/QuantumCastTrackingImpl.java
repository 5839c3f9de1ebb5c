/*
 * Satisfies QuantumCastTracking with no behaviour: every event, consent, lifecycle and clean call
 * is ignored, and the queries report tracking as disabled with no consent.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import de.pelrivo.webapp.library.player.Player;

/**
 * No-op implementation of QuantumCastTracking
 */
public class QuantumCastTrackingImpl implements QuantumCastTracking {
    public QuantumCastTrackingImpl() {
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void streamEvent(Context context, QuantumCastStreamEvent qc_stream_event, Player.QuantumTrackingData trackingData) {


    }

    @Override
    public void pushNotificationEvent(Context context, NotificationEvent event, String pushEventPayload) {

    }

    @Override
    public void screenEvent(Context context, String screenName, String screenClass) {

    }

    @Override
    public void setUserConsent(Context context, boolean userConsent) {

    }

    @Override
    public boolean getUserConsent(Context context) {
        // Always false, because setUserConsent discards the value it is given.
        return false;
    }

    @Override
    public void onBaseConfigDocUpdated() {

    }

    @Override
    public void onAppForeground(Context context) {

    }

    @Override
    public void onAppBackground(Context context) {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getQuantumCastCustomerAccountId(Context context) {
        // Returns null for the account id but an empty string for the listener id, so callers must
        // handle both forms of absence.
        return null;
    }

    @Override
    public String getListenerId(Context context) {
        return "";
    }


    @Override
    public void clean() {

    }
}

/*
 * Implements the app-facing tracking interface by forwarding lifecycle, consent, network and event
 * calls to the QuantumCastManager singleton. User consent is kept in two places, a field on this
 * instance and a stored preference. setUserConsent writes both and forwards the value, while
 * getUserConsent reads only the preference. Only the three event methods check the field and drop
 * the event when consent is missing. The lifecycle and network calls are always forwarded. The
 * remaining methods supply fixed configuration values and the listener id.
 */
package de.pelrivo.quantum.tracking.impl;

import android.content.Context;
import android.util.Log;

import de.pelrivo.quantum.tracking.QuantumCastManager;
import de.pelrivo.quantum.tracking.R;
import de.pelrivo.quantum.tracking.utils.QuantumCastUtils;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.interfaces.tracking.QuantumCastStreamEvent;
import de.pelrivo.webapp.library.interfaces.tracking.QuantumCastTracking;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import org.apache.commons.lang3.StringUtils;

public class QuantumCastAppTrackingImpl implements QuantumCastTracking {

    /**
     * Starts as false on each new instance, so events are dropped until setUserConsent is called
     * on this instance, even if a true value is already stored in the preference.
     */
    private boolean hasUserConsent = false;

    @Override
    public void init(Context context) {
        Log.d(TAG, "init");
        QuantumCastManager.getInstance().init(context);
    }

    @Override
    public void clean() {
        Log.d(TAG, "clean");
        QuantumCastManager.getInstance().clean();
    }

    @Override
    public void setUserConsent(Context context, boolean hasUserConsent) {
        Log.d(TAG, "setUserConsent :: " + hasUserConsent);
        this.hasUserConsent = hasUserConsent;
        SettingsHelper.set(context, QUANTUM_CAST_USER_CONSENT_PREF_KEY, hasUserConsent);
        QuantumCastManager.getInstance().setUserConsent(context, hasUserConsent);
    }

    @Override
    public boolean getUserConsent(Context context) {
        Log.d(TAG, "getUserConsent");
        return SettingsHelper.getBoolean(context, QUANTUM_CAST_USER_CONSENT_PREF_KEY, false);
    }

    @Override
    public void onAppBackground(Context context) {
        Log.d(TAG, "onAppBackground");
        QuantumCastManager.getInstance().onAppBackground(context);
    }

    @Override
    public void onAppForeground(Context context) {
        Log.d(TAG, "onAppForeground");
        QuantumCastManager.getInstance().onAppForeground(context);
    }

    @Override
    public void onAndroidAutoOpened(Context context) {
        Log.d(TAG, "onAndroidAutoOpened");
        QuantumCastManager.getInstance().onAndroidAutoOpened(context);
    }

    @Override
    public void onBaseConfigDocUpdated() {
        Log.d(TAG, "onBaseConfigDocUpdated");
        QuantumCastManager.getInstance().onBaseConfigDocUpdated();
    }

    @Override
    public void streamEvent(Context context, QuantumCastStreamEvent streamEvent, Player.QuantumTrackingData quantumTrackingData) {
        Log.d(TAG, "streamEvent");
        if (!hasUserConsent) {
            return;
        }
        QuantumCastManager.getInstance().streamEvent(context, streamEvent, quantumTrackingData);
    }

    @Override
    public void screenEvent(Context context, String title, String path) {
        Log.d(TAG, "screenEvent");
        if (!hasUserConsent) {
            return;
        }
        QuantumCastManager.getInstance().screenEvent(context, title, path);
    }

    @Override
    public void pushNotificationEvent(Context context, QuantumCastTracking.NotificationEvent notificationEvent, String pushEventPayload) {
        Log.d(TAG, "pushNotificationEvent");
        if (!hasUserConsent) {
            return;
        }
        QuantumCastManager.getInstance().pushNotificationEvent(context, notificationEvent, pushEventPayload);
    }

    @Override
    public int getMaxEventBundleSize() {
        return 5;
    }

    @Override
    public int getMaxEventTimeLimitInSecs() {
        return 300;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean needToFetchStreamConfigData() {
        return true;
    }

    @Override
    public String getQuantumCastCustomerAccountId(Context context) {
        return context.getString(R.string.quantum_customer_account);
    }

    @Override
    public String getListenerId(Context context) {
        String listenerId = Application.getInstance().getQuantumCastListenerId(context);
        if (StringUtils.isEmpty(listenerId)) {
            listenerId = QuantumCastUtils.getListenerId(context);
        }
        Log.d(TAG, "getListenerId :: " + listenerId);
        return listenerId;
    }

    @Override
    public void onNetworkAvailable() {
        Log.d(TAG, "onNetworkAvailable");
        QuantumCastManager.getInstance().onNetworkAvailable();
    }

    @Override
    public void onNetworkUnavailable() {
        Log.d(TAG, "onNetworkUnavailable");
        QuantumCastManager.getInstance().onNetworkUnavailable();
    }
}

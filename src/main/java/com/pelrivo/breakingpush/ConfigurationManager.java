/*
 * Stores the device's push settings in the library's preferences and reports the token to the
 * console. Every read or write goes through preferences(), which opens the helper on
 * BreakingPush's context, so BreakingPush must hold a context before any method here runs.
 * onTokenRefresh saves the token and registers the device along with the app credentials and the
 * subscribed channels. Changes to custom configuration values notify the registered listeners;
 * channel subscriptions and the locale and time zone checks change only the stored values.
 */
package com.pelrivo.breakingpush;

import android.text.TextUtils;

import com.pelrivo.breakingpush.console.ConsoleManager;
import com.pelrivo.breakingpush.libraryconfiguration.PermissionRequestListener;
import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.smartnotification.NotificationConstants;
import com.pelrivo.breakingpush.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps the device's push configuration (token, channels, custom values, locale, time zone) in
 * the library's preferences and registers the device with the console.
 */
public class ConfigurationManager {

    /**
     * Public because ConsoleManager.send reads the token under this key for every request.
     */
    public static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_CHANNELS = "subscribed_channels";
    /**
     * Prefix for custom values, so a custom key cannot overwrite a built-in one: key "locale" is
     * stored as "configuration_locale", apart from KEY_LOCALE.
     */
    private static final String KEY_CONFIGURATION_PREFIX = "configuration_";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_TIME_ZONE = "timezone";

    private static ConfigurationManager instance;
    private final List<PushConfigurationUpdateListener> listeners = new ArrayList<>();
    private PermissionRequestListener permissionRequestListener;

    public static ConfigurationManager getInstance() {
        if (instance == null) {
            instance = new ConfigurationManager();
        }

        return instance;
    }

    /**
     * Resolved again on every call, from the context BreakingPush holds at that moment.
     */
    private PreferencesHelper preferences() {
        return PreferencesHelper.with(BreakingPush.getInstance().getContext());
    }

    /**
     * Session start: asks the push token helper for the token, which comes back through
     * BreakingPush.onTokenRefresh.
     */
    public void initialize() {
        BreakingPush.getInstance().getPushTokenHelper().getPushToken();
    }

    public void setPermissionRequestListener(PermissionRequestListener permissionRequestListener) {
        this.permissionRequestListener = permissionRequestListener;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The library requests no permissions, so there is no result to handle.
    }

    public Map<String, String> updateDeviceLocale() {
        return updateDeviceValue(KEY_LOCALE, Locale.getDefault().toString());
    }

    /**
     * Uses the zone's ID string, such as Europe/Berlin, rather than an offset.
     */
    public Map<String, String> updateDeviceTimeZone() {
        return updateDeviceValue(KEY_TIME_ZONE, TimeZone.getDefault().getID());
    }

    /**
     * Stores the value and returns it as the map of changes, or null when it is the stored one.
     */
    private Map<String, String> updateDeviceValue(String key, String value) {
        // Example: with "en_US" stored and a default of "en_US" the result is null; a default of
        // "de_DE" is stored and returned as {locale=de_DE}.
        if (value.equals(preferences().getString(key))) {
            return null;
        }
        preferences().putString(key, value);
        // The returned map is immutable and holds only this key.
        return Collections.singletonMap(key, value);
    }

    public void registerListener(PushConfigurationUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregister(PushConfigurationUpdateListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners() {
        // Listeners are called in registration order, on the caller's thread.
        for (PushConfigurationUpdateListener listener : listeners) {
            listener.onConfigurationUpdated();
        }
    }

    private Set<String> getChannels() {
        // Copies into a sorted TreeSet, so callers can change it without touching the stored set,
        // duplicates collapse, and getAllSubscribedChannels lists names alphabetically.
        return new TreeSet<>(preferences().getStringSet(KEY_CHANNELS));
    }

    public void subscribeToPushChannels(List<String> channels) {
        Set<String> subscribed = getChannels();
        // Example: with {a, c} stored, subscribing [b, a] stores {a, b, c}; a channel already
        // present is kept once.
        subscribed.addAll(channels);
        preferences().putStringSet(KEY_CHANNELS, subscribed);
    }

    public void unsubscribePushChannels(List<String> channels) {
        Set<String> subscribed = getChannels();
        // Names that were never subscribed are ignored.
        subscribed.removeAll(channels);
        preferences().putStringSet(KEY_CHANNELS, subscribed);
    }

    public void subscribe(String channel) {
        subscribeToPushChannels(Collections.singletonList(channel));
    }

    public void unSubscribe(String channel) {
        unsubscribePushChannels(Collections.singletonList(channel));
    }

    public void unSubscribeAll() {
        preferences().remove(KEY_CHANNELS);
    }

    public List<String> getAllSubscribedChannels() {
        return new ArrayList<>(getChannels());
    }

    public void addConfiguration(String key, String value) {
        preferences().putString(KEY_CONFIGURATION_PREFIX + key, value);
        // Listeners are notified even when the stored value did not change.
        notifyListeners();
    }

    public void removeConfiguration(String key) {
        preferences().remove(KEY_CONFIGURATION_PREFIX + key);
        notifyListeners();
    }

    public String getConfiguration(String key) {
        return preferences().getString(KEY_CONFIGURATION_PREFIX + key);
    }

    /**
     * Keeps the token and registers the device with the console.
     */
    public void onTokenRefresh(String token) {
        // Saved before registering because ConsoleManager.send adds the stored token to the
        // request body.
        preferences().putString(KEY_PUSH_TOKEN, token);

        BreakingPush push = BreakingPush.getInstance();
        Map<String, Object> device = new HashMap<>();
        device.put("appId", push.getAppID());
        device.put("appSecret", push.getAppSecret());
        device.put("appVersion", push.getAppVersion());
        // The current subscriptions, in sorted order, go along with the registration.
        device.put("channels", getAllSubscribedChannels());
        ConsoleManager.getInstance().registerDevice(device);
    }

    /**
     * Saves a posted notification as "last_notification_data" when the save-last-notification
     * meta-data is on, in the form read by BreakingPush.getRecentNotificationForApp.
     */
    public void saveLastNotification(Map<String, String> data, String payload) {
        if (!BreakingPush.getInstance().isSaveLastReceivedNotification()) {
            return;
        }
        // Eight fields in a fixed order: server id, title, message, reference, save time in
        // milliseconds, payload, video URL, action.
        String[] fields = {data.get(NotificationConstants.DATA_KEY_SERVER_ID), data.get(NotificationConstants.DATA_KEY_TITLE),
                data.get(NotificationConstants.DATA_KEY_MESSAGE), data.get(NotificationConstants.DATA_KEY_REFERENCE),
                String.valueOf(System.currentTimeMillis()), payload,
                data.get(BreakingPush.EXTRA_KEY_VIDEO_URL), data.get(BreakingPush.EXTRA_KEY_ACTION)};
        for (int i = 0; i < fields.length; i++) {
            // Null or empty fields become "-", so every position holds text; with id "42", title
            // "Hi", message "Body" and no reference, the stored value starts "42|Hi|Body|-|".
            fields[i] = StringUtils.defaultIfEmpty(fields[i], "-");
        }
        preferences().putString("last_notification_data", TextUtils.join("|", fields));
    }
}

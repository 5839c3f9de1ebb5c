/*
 * Static helpers read the device state from Android system services: a listener id from shared
 * preferences, a timestamp, orientation, night mode, battery, locale, audio devices and route,
 * Wi-Fi, and carrier data. Each method looks up its service on every call, so nothing is cached
 * and the class holds no state beyond its constants. Text results are lower-case words such as
 * "portrait" or "enabled", and an empty string or false stands in where a telephony or audio
 * service is missing.
 */
package de.pelrivo.quantum.tracking.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.pelrivo.quantum.tracking.TrackingConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Device readings for the event payload. A missing system service or permission gives a default
 * value, never an exception.
 */
public class QuantumCastUtils {

    private static final String TAG = "QuantumCastUtils";
    private static final String PREFS_NAME = "quantumcast";
    private static final String PREF_KEY_LISTENER_ID = "listener_id";

    /**
     * A random id, created on first use and kept in the app's preferences. It never asks the
     * tracker, whose getListenerId calls this.
     */
    public static String getListenerId(Context context) {
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String listenerId = preferences.getString(PREF_KEY_LISTENER_ID, "");
        // The read uses an empty default, so a missing key and an empty stored value both lead to
        // a new id.
        if (StringUtils.isEmpty(listenerId)) {
            listenerId = UUID.randomUUID().toString();
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so a later call in the same process reads the same id back.
            preferences.edit().putString(PREF_KEY_LISTENER_ID, listenerId).apply();
        }
        return listenerId;
    }

    /**
     * For example "2024-05-01T12:30:00.000+02:00".
     */
    public static String getDateTimeRfc3339() {
        // A new SimpleDateFormat on each call avoids sharing that class, which is not thread-safe;
        // XXX writes the offset with a colon, and Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
    }

    public static String getOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        // Any value other than landscape, including undefined or square, is reported as portrait.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    public static boolean isNightMode(Context context) {
        // The mask keeps only the night bits of uiMode, so other mode flags don't affect the
        // comparison.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isCharging(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // A missing battery service reads as not charging.
        return batteryManager != null && batteryManager.isCharging();
    }

    /**
     * Percent as BatteryManager reports it (Integer.MIN_VALUE where the device doesn't), -1
     * without a battery service.
     */
    public static Number getBatteryLevel(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return batteryManager == null ? -1 : batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    public static LocaleInfo getLocaleInfo() {
        // The defaults are read at call time; a later locale or time zone change needs a new call.
        return new LocaleInfo(Locale.getDefault(), TimeZone.getDefault());
    }

    public static OutputDeviceInfo getOutputDeviceInfo(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            // Without an audio service the result is no jack and a volume of 0.
            return new OutputDeviceInfo(false, 0);
        }
        boolean jackPlugged = false;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            // The |= keeps the flag true once any output is a wired or USB headset; for example, a
            // speaker plus wired headphones gives true.
            jackPlugged |= type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET;
        }
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume becomes a 0-to-1 fraction: index 7 of a maximum of 15 gives about 0.467, and
        // a maximum of 0 gives 0 instead of a NaN or infinite fraction.
        float volume = maxVolume > 0 ? (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume : 0;
        return new OutputDeviceInfo(jackPlugged, volume);
    }

    public static String getCurrentAudioRoute(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return "";
        }
        // A2DP is checked first, so with Bluetooth audio and a wired headset both active the route
        // is "bluetooth".
        if (audioManager.isBluetoothA2dpOn()) {
            return "bluetooth";
        }
        return audioManager.isWiredHeadsetOn() ? "headphones" : "speaker";
    }

    /**
     * {"inputs": [{"type": .., "name": ..}]} for GET_DEVICES_INPUTS, "outputs" otherwise.
     */
    public static Map<String, Object> getCurrentAudioDevices(Context context, int flags) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        List<Map<String, Object>> devices = new ArrayList<>();
        if (audioManager != null) {
            for (AudioDeviceInfo device : audioManager.getDevices(flags)) {
                Map<String, Object> deviceMap = new LinkedHashMap<>();
                // Stores the raw AudioDeviceInfo type constant as an int, not a readable name.
                deviceMap.put(TrackingConstants.PAYLOAD_AUDIO_SESSION_TYPE, device.getType());
                // Product names are a CharSequence; String.valueOf makes a String and turns null
                // into "null".
                deviceMap.put(TrackingConstants.PAYLOAD_AUDIO_SESSION_NAME, String.valueOf(device.getProductName()));
                devices.add(deviceMap);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        // Only an exact GET_DEVICES_INPUTS value selects the inputs key, so GET_DEVICES_ALL lists
        // both kinds of device under the outputs key.
        result.put(flags == AudioManager.GET_DEVICES_INPUTS ? TrackingConstants.PAYLOAD_AUDIO_SESSION_INPUTS
                : TrackingConstants.PAYLOAD_AUDIO_SESSION_OUTPUTS, devices);
        return result;
    }

    /**
     * Null without a Wi-Fi service or without ACCESS_WIFI_STATE.
     */
    public static WifiInfo getWifiInfo(Context context) {
        // WifiManager is looked up through the application context so that the service does not
        // hold on to an activity context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            return wifiManager == null ? null : wifiManager.getConnectionInfo();
        } catch (SecurityException e) {
            Log.w(TAG, "getWifiInfo :: " + e.getMessage());
            return null;
        }
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkCapabilities capabilities = connectivityManager == null ? null
                    : connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (SecurityException e) {
            Log.w(TAG, "isWifiConnected :: " + e.getMessage());
            return false;
        }
    }

    public static String getWifiState(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Starting at UNKNOWN lets both a missing service and a SecurityException fall through to
        // "unknown".
        int state = WifiManager.WIFI_STATE_UNKNOWN;
        try {
            state = wifiManager == null ? state : wifiManager.getWifiState();
        } catch (SecurityException e) {
            Log.w(TAG, "getWifiState :: " + e.getMessage());
        }
        switch (state) {
            case WifiManager.WIFI_STATE_ENABLED:
                return "enabled";
            case WifiManager.WIFI_STATE_ENABLING:
                return "enabling";
            case WifiManager.WIFI_STATE_DISABLED:
                return "disabled";
            case WifiManager.WIFI_STATE_DISABLING:
                return "disabling";
        }
        // Any state not in the switch, including WIFI_STATE_UNKNOWN, ends here.
        return "unknown";
    }

    /**
     * Each carrier getter returns empty text without a telephony service and otherwise passes the
     * TelephonyManager value through unchanged.
     */
    public static String getCarrierCountry(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ? "" : telephonyManager.getNetworkCountryIso();
    }

    public static String getCarrierName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ? "" : telephonyManager.getNetworkOperatorName();
    }

    public static String getOperatorCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The network operator is the numeric code made of MCC and MNC, five or six digits.
        return telephonyManager == null ? "" : telephonyManager.getNetworkOperator();
    }
}

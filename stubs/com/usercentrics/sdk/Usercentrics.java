// Stand-in for the Usercentrics consent SDK (not served): only the members the app calls. The
// services and TCF vendors come from res/raw/usercentrics_settings.json, keyed by the settings id;
// the choices and the controller id are kept in SharedPreferences, the IAB TC string in the
// default SharedPreferences under "IABTCF_TCString".
package com.usercentrics.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.usercentrics.sdk.errors.UsercentricsError;
import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel;
import com.usercentrics.sdk.services.tcf.interfaces.TCFData;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Usercentrics {

    private static final String TAG = "Usercentrics";
    private static final String PREFS_NAME = "usercentrics";
    private static final String KEY_CONTROLLER_ID = "controllerId";

    private static Usercentrics instance;
    private static UsercentricsError initError;

    private final Context context;
    private final UsercentricsOptions options;
    private final JSONArray services;
    private final JSONArray vendors;

    private Usercentrics(Context context, UsercentricsOptions options, JSONObject settings) {
        this.context = context;
        this.options = options;
        this.services = settings.optJSONArray("services");
        this.vendors = settings.optJSONArray("vendors");
        if (!prefs().contains(KEY_CONTROLLER_ID)) {
            prefs().edit().putString(KEY_CONTROLLER_ID, UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    // Loads the settings of options' settings id; an unknown id makes isReady fail.
    public static void initialize(Context context, UsercentricsOptions options) {
        instance = null;
        initError = null;
        Context appContext = context.getApplicationContext();
        // This stub reads settings from a bundled raw resource keyed by settings id, with no
        // network access. The real SDK fetches the settings for that id from Usercentrics'
        // service.
        int resId = appContext.getResources().getIdentifier("usercentrics_settings", "raw", appContext.getPackageName());
        try (InputStream in = appContext.getResources().openRawResource(resId)) {
            JSONObject settings = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                    .optJSONObject(options.getSettingsId());
            if (settings == null) {
                initError = new UsercentricsError("Unknown settings id: " + options.getSettingsId(), null);
                return;
            }
            instance = new Usercentrics(appContext, options, settings);
        } catch (Exception e) {
            initError = new UsercentricsError("Settings could not be loaded", e);
        }
    }

    // Consent must be collected while a service or vendor has no stored choice.
    public static void isReady(Function1<UsercentricsReadyStatus, Unit> onSuccess, Function1<UsercentricsError, Unit> onFailure) {
        if (instance == null) {
            onFailure.invoke(initError != null ? initError : new UsercentricsError("Usercentrics is not initialized", null));
            return;
        }
        boolean shouldCollectConsent = false;
        for (String key : instance.consentKeys()) {
            shouldCollectConsent |= !instance.prefs().contains(key);
        }
        onSuccess.invoke(new UsercentricsReadyStatus(shouldCollectConsent));
    }

    public static Usercentrics getInstance() {
        return instance;
    }

    public List<UsercentricsServiceConsent> getConsents() {
        List<UsercentricsServiceConsent> consents = new ArrayList<>();
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            String templateId = service.optString("templateId");
            consents.add(new UsercentricsServiceConsent(templateId, service.optString("name"),
                    prefs().getBoolean("service." + templateId, false)));
        }
        return consents;
    }

    public void getTCFData(Function1<TCFData, Unit> callback) {
        List<TCFVendor> tcfVendors = new ArrayList<>();
        for (int i = 0; i < vendors.length(); i++) {
            JSONObject vendor = vendors.optJSONObject(i);
            String key = "vendor." + vendor.optInt("id");
            Boolean consent = prefs().contains(key) ? prefs().getBoolean(key, false) : null;
            tcfVendors.add(new TCFVendor(vendor.optInt("id"), vendor.optString("name"), consent));
        }
        callback.invoke(new TCFData(tcfVendors));
    }

    public String getControllerId() {
        return prefs().getString(KEY_CONTROLLER_ID, "");
    }

    // The session as JSON: controller id, service consents by template id and the TC string.
    public String getUserSessionData() {
        try {
            JSONObject consents = new JSONObject();
            for (UsercentricsServiceConsent consent : getConsents()) {
                consents.put(consent.getTemplateId(), consent.getStatus());
            }
            return new JSONObject().put("controllerId", getControllerId()).put("consents", consents)
                    .put("tcString", PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", ""))
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    // Sets every service and vendor consent (the banner's "Accept all" / "Deny all") and writes the
    // TC string: "<vendor id>:<1|0>" for each vendor, comma separated.
    UsercentricsConsentUserResponse setAllConsents(boolean consent) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : consentKeys()) {
            editor.putBoolean(key, consent);
        }
        editor.apply();
        StringBuilder tcString = new StringBuilder();
        for (int i = 0; i < vendors.length(); i++) {
            // The value stored under IABTCF_TCString is this plain list, such as "12:1,34:1". The
            // real SDK stores an IAB TC string there, which is a base64url-encoded consent record.
            tcString.append(i > 0 ? "," : "").append(vendors.optJSONObject(i).optInt("id")).append(consent ? ":1" : ":0");
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABTCF_TCString", tcString.toString()).apply();
        if (options.getLoggerLevel() == UsercentricsLoggerLevel.DEBUG) {
            Log.d(TAG, "setAllConsents :: " + consent + ", TC string = " + tcString);
        }
        return new UsercentricsConsentUserResponse(getControllerId());
    }

    private List<String> consentKeys() {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < services.length(); i++) {
            keys.add("service." + services.optJSONObject(i).optString("templateId"));
        }
        for (int i = 0; i < vendors.length(); i++) {
            keys.add("vendor." + vendors.optJSONObject(i).optInt("id"));
        }
        return keys;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

/*
 * Stateless static helpers for the Cloudant store location, the Play services check, timestamps,
 * MD5 hex of URLs and Bundle-to-Map conversion.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Utils {

    /**
     * Folder that holds all Cloudant document stores, one subfolder per store name.
     */
    public static File getCloudantStoreFile(Context context) {
        // getDir creates the private folder on first use and returns the same path afterwards.
        return context.getDir("cloudant", Context.MODE_PRIVATE);
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // Any result other than SUCCESS, such as an update being required, counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * The library has no listener id of its own; apps override Application.getQuantumCastListenerId.
     */
    public static String getListenerId(Context context) {
        return "";
    }

    public static int getUnixTimestamp() {
        // Integer division truncates milliseconds, so 1500 ms past a whole second still gives that
        // second.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static String convertUrlToMD5(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number non-negative and %032x pads leading zeros, so the result
            // is always 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Map<String, Object> bundleToMap(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }
        return map;
    }
}

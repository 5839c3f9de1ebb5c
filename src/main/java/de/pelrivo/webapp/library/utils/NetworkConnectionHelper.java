/*
 * Turns each connectivity broadcast into exactly one tracker call, chosen only by the
 * no-connectivity extra; no other detail of the intent is read.
 */
package de.pelrivo.webapp.library.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import de.pelrivo.webapp.library.Application;

/**
 * Registered with Application.getConnectionIntentFilter(); tells the QuantumCast tracker whether
 * the network is available.
 */
public class NetworkConnectionHelper extends BroadcastReceiver {
    private static final String TAG = NetworkConnectionHelper.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without this extra reads as false and is reported as network available.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        Log.d(TAG, "onReceive :: noConnectivity = " + noConnectivity);
        if (noConnectivity) {
            Application.getInstance().getQuantumCastTracker().onNetworkUnavailable();
        } else {
            Application.getInstance().getQuantumCastTracker().onNetworkAvailable();
        }
    }
}

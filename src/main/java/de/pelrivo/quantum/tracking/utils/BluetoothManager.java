/*
 * Keeps one process-wide map from Bluetooth profile id to its proxy object and answers which
 * devices are connected across those proxies. initialize asks the system adapter for A2DP and
 * headset proxies, with this object as the callback. The system later calls onServiceConnected and
 * onServiceDisconnected, which add and remove map entries. getConnectedDevices reads whatever
 * proxies are present at call time, so a call before the first connection returns an empty list.
 */
package de.pelrivo.quantum.tracking.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the audio Bluetooth profile proxies (A2DP and headset), so BluetoothUtil can list the
 * connected devices. Only initialized where BLUETOOTH_CONNECT is granted.
 */
public class BluetoothManager implements BluetoothProfile.ServiceListener {

    private static final String TAG = "QuantumCast-Bluetooth";
    /**
     * Created eagerly with the class, so getInstance always returns the same object.
     */
    private static final BluetoothManager instance = new BluetoothManager();

    /**
     * A concurrent map lets the service callbacks change entries while getConnectedDevices
     * iterates the values without a ConcurrentModificationException.
     */
    private final Map<Integer, BluetoothProfile> profileProxies = new ConcurrentHashMap<>();

    public static BluetoothManager getInstance() {
        return instance;
    }

    public void initialize(WeakReference<Context> contextReference) {
        // The context may already be collected; a null context, service or adapter skips the proxy
        // requests without an error.
        Context context = contextReference.get();
        android.bluetooth.BluetoothManager systemManager = context == null ? null
                : (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = systemManager == null ? null : systemManager.getAdapter();
        Log.d(TAG, "initialize :: adapter = " + (adapter != null));
        if (adapter != null) {
            // Each request is answered asynchronously through onServiceConnected, whose profile id
            // becomes the map key.
            adapter.getProfileProxy(context, this, BluetoothProfile.A2DP);
            adapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Empty until a profile proxy is connected. Throws SecurityException once BLUETOOTH_CONNECT is
     * revoked.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (BluetoothProfile proxy : profileProxies.values()) {
            for (BluetoothDevice device : proxy.getConnectedDevices()) {
                // A device connected on both profiles is listed once; for example, one headset on
                // A2DP and HEADSET yields a one-element list.
                if (!devices.contains(device)) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        Log.d(TAG, "onServiceConnected :: " + profile);
        // A repeated connection for the same profile replaces the earlier proxy.
        profileProxies.put(profile, proxy);
    }

    @Override
    public void onServiceDisconnected(int profile) {
        Log.d(TAG, "onServiceDisconnected :: " + profile);
        profileProxies.remove(profile);
    }
}

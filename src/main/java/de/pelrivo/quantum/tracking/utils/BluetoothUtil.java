/*
 * Turns the device list from BluetoothManager into a map holding a connected-device count, a list
 * of per-device maps and, when devices exist, a connected state, using key names from
 * TrackingConstants. LinkedHashMaps keep the keys in insertion order in the output.
 */
package de.pelrivo.quantum.tracking.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import de.pelrivo.quantum.tracking.TrackingConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the "bluetooth" part of the event payload from the devices BluetoothManager sees.
 */
public class BluetoothUtil {

    private static final String TAG = "QuantumCast-Bluetooth";
    /**
     * The class has no fields, so the one shared instance carries no state between calls.
     */
    private static final BluetoothUtil instance = new BluetoothUtil();

    public static BluetoothUtil getInstance() {
        return instance;
    }

    /**
     * "state" is present only while a device is connected. Without the Bluetooth permission the
     * device list is empty.
     */
    public Map<String, Object> createBluetoothPayload(Context context) {
        List<Map<String, Object>> devices = new ArrayList<>();
        try {
            // getConnectedDevices or a device getter can throw SecurityException partway through;
            // the catch then discards any entries already built.
            for (BluetoothDevice device : BluetoothManager.getInstance().getConnectedDevices()) {
                Map<String, Object> deviceMap = new LinkedHashMap<>();
                deviceMap.put(TrackingConstants.PAYLOAD_BLUETOOTH_DEVICES_ADDRESS, device.getAddress());
                deviceMap.put(TrackingConstants.PAYLOAD_BLUETOOTH_DEVICES_NAME, device.getName());
                // String.valueOf turns a null class into the text "null" instead of a null value.
                deviceMap.put(TrackingConstants.PAYLOAD_BLUETOOTH_DEVICES_BLUETOOTH_CLASS, String.valueOf(device.getBluetoothClass()));
                devices.add(deviceMap);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "createBluetoothPayload :: " + e.getMessage());
            // Clearing drops a partly filled list, so the count and list below agree and both
            // report zero devices.
            devices.clear();
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        if (!devices.isEmpty()) {
            payload.put(TrackingConstants.PAYLOAD_BLUETOOTH_STATE, TrackingConstants.PAYLOAD_BLUETOOTH_STATE_CONNECTED);
        }
        // The count always equals the list size; for example, two devices give 2 here and two maps
        // in the list.
        payload.put(TrackingConstants.PAYLOAD_BLUETOOTH_CONNECTED_DEVICES, devices.size());
        payload.put(TrackingConstants.PAYLOAD_BLUETOOTH_DEVICES, devices);
        return payload;
    }
}

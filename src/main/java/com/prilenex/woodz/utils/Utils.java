/*
 * Static checks of the device's radios: whether Bluetooth is on, whether the device has Bluetooth
 * LE, and whether location is on, the last handed to CheckUtils.
 */
package com.prilenex.woodz.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.prilenex.service.utils.CheckUtils;

public class Utils {
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter reports false rather than failing.
        return adapter != null && adapter.isEnabled();
    }

    /** True when the device has Bluetooth LE at all. */
    public static boolean isBluetoothAvailable(Context context) {
        return BluetoothAdapter.getDefaultAdapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isLocationEnabled(Context context) {
        return CheckUtils.isLocationEnabled(context);
    }
}

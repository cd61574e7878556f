/*
 * Receives a device's battery level as an int, and the raw Data behind it.
 */
package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.data.Data;

public interface BatteryLevelCallback {
    void onBatteryLevelChanged(BluetoothDevice device, int batteryLevel);

    void onRawDataReceived(Data data);
}

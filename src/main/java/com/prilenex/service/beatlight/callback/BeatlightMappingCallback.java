/*
 * Receives a device's mapping flag as a boolean, and the raw Data behind it.
 */
package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.data.Data;

public interface BeatlightMappingCallback {
    void onMappingChanged(BluetoothDevice device, boolean mapping);

    void onRawDataReceived(Data data);
}

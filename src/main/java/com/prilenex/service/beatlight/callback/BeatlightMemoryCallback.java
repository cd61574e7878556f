/*
 * Receives blocks of a device's memory as byte arrays, long or short, each in an A and a B
 * variant, plus raw Data.
 */
package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.data.Data;

public interface BeatlightMemoryCallback {
    void onMemoryLongDataA(BluetoothDevice device, byte[] data);

    void onMemoryLongDataB(BluetoothDevice device, byte[] data);

    void onMemoryShortDataA(BluetoothDevice device, byte[] data);

    void onMemoryShortDataB(BluetoothDevice device, byte[] data);

    void onRawDataReceived(Data data);
}

/*
 * Receives the manufacturer name string read from a device.
 */
package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;

public interface ManufactureNameCallback {
    void onManufactureNameReceived(BluetoothDevice device, String manufactureName);
}

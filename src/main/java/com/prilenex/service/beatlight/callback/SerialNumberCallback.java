/*
 * Receives the serial number string read from a device.
 */
package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;

public interface SerialNumberCallback {
    void onSerialNumberReceived(BluetoothDevice device, String serialNumber);
}

/*
 * Receives the firmware revision string read from a device.
 */
package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;

public interface FirmwareRevisionCallback {
    void onFirmwareRevisionReceived(BluetoothDevice device, String firmwareRevision);
}

/*
 * Receives the hardware revision string read from a device.
 */
package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;

public interface HardwareRevisionCallback {
    void onHardwareRevisionReceived(BluetoothDevice device, String hardwareRevision);
}

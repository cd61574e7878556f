/*
 * Receives the software revision string read from a device.
 */
package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;

public interface SoftwareRevisionCallback {
    void onSoftwareRevisionReceived(BluetoothDevice device, String softwareRevision);
}

/*
 * Receives the model name string read from a device.
 */
package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;

public interface ModelNameCallback {
    void onModelNameReceived(BluetoothDevice device, String modelName);
}

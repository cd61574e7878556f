package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * This callback class implements methods that parse the data received
 * for the Model Name.
 * The data is then passed to {@link ModelNameCallback}.
 */
public abstract class ModelNameDataCallback implements ProfileDataCallback, ModelNameCallback {

    /**
     * Final, so subclasses only implement the callback. No size check happens, so every
     * notification reaches onModelNameReceived with data.getStringValue(0).
     */
    @Override
    public final void onDataReceived(BluetoothDevice device, Data data) {
        Log.v("[ModelName]", "RX : SIZE("+data.size()+")");
        onModelNameReceived(device, data.getStringValue(0));
    }
}

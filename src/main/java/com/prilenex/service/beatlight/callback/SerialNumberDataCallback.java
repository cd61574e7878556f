package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * This callback class implements methods that parse the data received
 * for the Serial Number.
 * The data is then passed to {@link SerialNumberCallback}.
 */
public abstract class SerialNumberDataCallback implements ProfileDataCallback, SerialNumberCallback {

    /**
     * Final, so subclasses only implement the callback. No size check happens, so every
     * notification reaches onSerialNumberReceived with data.getStringValue(0).
     */
    @Override
    public final void onDataReceived(BluetoothDevice device, Data data) {
        Log.v("[SerialNumber]", "RX : SIZE("+data.size()+")");
        onSerialNumberReceived(device, data.getStringValue(0));
    }
}

package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * This callback class implements methods that parse the data received
 * for the Manufacture Name.
 * The data is then passed to {@link ManufactureNameCallback}.
 */
public abstract class ManufactureNameDataCallback implements ProfileDataCallback, ManufactureNameCallback {

    /**
     * Final, so subclasses only implement the callback. No size check happens, so every
     * notification reaches onManufactureNameReceived with the value of data.getStringValue(0).
     */
    @Override
    public final void onDataReceived(BluetoothDevice device, Data data) {
        Log.v("[ManufactureName]", "RX : SIZE("+data.size()+")");
        onManufactureNameReceived(device, data.getStringValue(0));
    }
}

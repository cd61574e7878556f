package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * This callback class implements methods that parse the data received
 * for the Firmware Revision.
 * The data is then passed to {@link FirmwareRevisionCallback}.
 */
public abstract class FirmwareRevisionDataCallback implements ProfileDataCallback, FirmwareRevisionCallback {

    /**
     * Final, so subclasses only implement the callback. No size check happens, so every
     * notification reaches onFirmwareRevisionReceived with the value of data.getStringValue(0).
     */
    @Override
    public final void onDataReceived(BluetoothDevice device, Data data) {
        Log.v("[FirmwareRevision]", "RX : SIZE("+data.size()+")");
        onFirmwareRevisionReceived(device, data.getStringValue(0));
    }
}

package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * This callback class implements methods that parse the data received
 * for the Software Revision.
 * The data is then passed to {@link SoftwareRevisionCallback}.
 */
public abstract class SoftwareRevisionDataCallback implements ProfileDataCallback, SoftwareRevisionCallback {

    /**
     * Final, so subclasses only implement the callback. No size check happens, so every
     * notification reaches onSoftwareRevisionReceived with the value of data.getStringValue(0).
     */
    @Override
    public final void onDataReceived(BluetoothDevice device, Data data) {
        Log.v("[SoftwareRevision]", "RX : SIZE("+data.size()+")");
        onSoftwareRevisionReceived(device, data.getStringValue(0));
    }
}

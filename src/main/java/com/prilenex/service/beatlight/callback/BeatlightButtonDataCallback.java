package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * This callback class implements methods that parse the data received through
 * BEATLIGHT GATT service witch is associated with Button.
 * The data is then passed to {@link BeatlightButtonCallback}.
 */
public abstract class BeatlightButtonDataCallback implements ProfileDataCallback, DataSentCallback, BeatlightButtonCallback {

    /**
     * Each written byte is logged on its own verbose line, so long writes produce many log
     * entries.
     */
    @Override
    public final void onDataSent(BluetoothDevice device, Data data) {
        Log.v("[ButtonCallback]", "BUTTON TX : SIZE("+data.size()+")");
        for(int i=0;i<data.size();i++){
            Log.v("[ButtonCallback]", data.getByte(i).toString());
        }
    }

    @Override
    public final void onDataReceived(BluetoothDevice device, Data data) {
        Log.v("[ButtonCallback]", "BUTTON RX : SIZE("+data.size()+")");
        for(int i=0;i<data.size();i++){
            Log.v("[ButtonCallback]", data.getByte(i).toString());
        }

        // The first two bytes are passed as signed ints, so 0xFF arrives as -1. The payload needs
        // at least two bytes; later bytes are only logged.
        onButtonPressed(device, new int[]{data.getByte(0), data.getByte(1)});
    }
}

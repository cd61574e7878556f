package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * This callback class logs the data received through
 * BEATLIGHT GATT service witch is associated with Event.
 */
public abstract class BeatlightVer2DataCallback implements ProfileDataCallback, BeatlightVer2Callback {

    /**
     * This logs the size and each byte of the event payload; nothing from it reaches a
     * BeatlightVer2Callback method here.
     */
    @Override
    public final void onDataReceived(BluetoothDevice device, Data data) {
        Log.v("[Ver2DataCallback]", "DEVICE EVENT_DATA : SIZE("+data.size()+")");
        for(int i=0;i<data.size();i++){
            Log.v("[Ver2DataCallback]", data.getByte(i).toString());
        }
        int version = data.getByte(0);
    }
}

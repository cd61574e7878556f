package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * This callback class implements methods that parse the data received through
 * BEATLIGHT GATT service witch is associated with Mapping.
 * The data is then passed to {@link BeatlightMappingCallback}.
 */
public abstract class BeatlightMappingDataCallback implements ProfileDataCallback, DataSentCallback, BeatlightMappingCallback {

    @Override
    public final void onDataSent(BluetoothDevice device, Data data) {
        Log.v("[MappingDataCallback]", "MAPPING TX : SIZE("+data.size()+")");
        for(int i=0;i<data.size();i++){
            Log.v("[MappingDataCallback]", data.getByte(i).toString());
        }
    }

    /**
     * Every byte is logged before parsing, so rejected payloads still appear in the verbose log.
     */
    @Override
    public final void onDataReceived(BluetoothDevice device, Data data) {
        Log.v("[MappingDataCallback]", "MAPPING RX : SIZE("+data.size()+")");
        for(int i=0;i<data.size();i++){
            Log.v("[MappingDataCallback]", data.getByte(i).toString());
        }

        // Only the first byte decides the status: 1 means true and 0 means false. Any other value,
        // such as 2 or 0xFF, skips onMappingChanged and is reported as invalid.
        int rawStatus = data.getByte(0);

        if(rawStatus ==1){
            onMappingChanged(device, true);
        }else if(rawStatus ==0){
            onMappingChanged(device, false);
        }else{
            onInvalidDataReceived(device, data);
        }

    }
}

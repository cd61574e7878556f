/*
 * Parses memory notifications by their first byte and length: 20-byte frames go to the long
 * handlers and 4-byte frames go to the short ones, each split into A (command 0) or B (command 1).
 * Sent data is only logged.
 */
package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

public abstract class BeatlightMemoryDataCallback implements ProfileDataCallback, DataSentCallback, BeatlightMemoryCallback {

    @Override
    public final void onDataSent(BluetoothDevice device, Data data) {
        Log.v("[MemoryCallback]", "MEMORY TX : SIZE("+data.size()+")");
        Log.v("[MemoryCallback]", data.toString());
    }

    @Override
    public final void onDataReceived(BluetoothDevice device, Data data) {
        Log.v("[MemoryCallback]", "MEMORY RX : SIZE("+data.size()+")");
        byte[] res = data.getValue();
        Log.v("[MemoryCallback]", data.toString());

        // High nibble selects the command, low nibble must be 0xA
        byte cmd = (byte) (res[0] >> 4 & 0x0F);
        // Example: a first byte of 0x1A gives command 1 and low nibble 0xA, so a 20-byte frame
        // reaches onMemoryLongDataB. The 0x0F mask on the command strips sign extension from
        // negative bytes.
        byte norDir =(byte) (res[0] & 0x0F);
        if(norDir != (byte)0xA){
            onInvalidDataReceived(device, data);
            return;
        }

        // Frames of any other length, or with a command other than 0 or 1, trigger no callback at
        // all.
        if(data.size()==20){
            if(cmd ==0x0){
                onMemoryLongDataA(device, res);
            }else if(cmd ==0x1){
                onMemoryLongDataB(device, res);
            }
        }else if(data.size()==4){
            if(cmd ==0x0){
                onMemoryShortDataA(device, res);
            }else if(cmd ==0x1){
                onMemoryShortDataB(device, res);
            }
        }
    }
}

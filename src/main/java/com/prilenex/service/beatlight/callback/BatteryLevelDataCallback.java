package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * This callback class implements methods that parse the data received from BAS GATT service.
 * The data is then passed to battery level callback {@link BatteryLevelCallback}.
 */
public abstract class BatteryLevelDataCallback implements ProfileDataCallback, BatteryLevelCallback {

    /**
     * The first byte is read as a signed percentage. Values 101 to 127 are clamped to 100, while
     * bytes 0x80 to 0xFF read as negative and are reported as invalid.
     */
    @Override
    public final void onDataReceived(BluetoothDevice device, Data data) {
        Log.v("[BatteryLevel]", "BAS RX : SIZE("+data.size()+")");
        int batteryLevel = data.getByte(0);
        if (batteryLevel>100) {
            batteryLevel = 100;
        }
        if (batteryLevel < 0 || batteryLevel > 100) {
            onInvalidDataReceived(device, data);
            return;
        }

        onBatteryLevelChanged(device, batteryLevel);
    }
}

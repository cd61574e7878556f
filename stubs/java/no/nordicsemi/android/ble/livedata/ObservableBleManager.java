/*
 * Stand-in for ObservableBleManager of Nordic's ble-livedata library, which no registry here
 * serves. BeatlightControlManager extends it and calls only its constructor; the BLE work is done
 * by the real BleManager underneath.
 */
package no.nordicsemi.android.ble.livedata;

import android.content.Context;

import no.nordicsemi.android.ble.BleManager;

public abstract class ObservableBleManager extends BleManager {
    public ObservableBleManager(Context context) {
        super(context);
    }
}

/*
 * Receives a Beatlight's control events, with each event split into the five parts named by types
 * that BeatlightControlManager declares, plus the raw Data.
 */
package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;

import com.prilenex.service.beatlight.manager.BeatlightControlManager.VER2_ANIMATION_VALUE;
import com.prilenex.service.beatlight.manager.BeatlightControlManager.VER2_CONFIG;
import com.prilenex.service.beatlight.manager.BeatlightControlManager.VER2_CONTROL_VALUE;
import com.prilenex.service.beatlight.manager.BeatlightControlManager.VER2_EFFECT_VALUE;
import com.prilenex.service.beatlight.manager.BeatlightControlManager.VER2_FILTER;

import no.nordicsemi.android.ble.data.Data;

public interface BeatlightVer2Callback {
    /**
     * All five parts of one event arrive in a single call, together with the device they came
     * from.
     */
    void onControlEvent(BluetoothDevice device, VER2_CONTROL_VALUE control, VER2_EFFECT_VALUE effect, VER2_ANIMATION_VALUE animation, VER2_CONFIG config, VER2_FILTER filter);

    void onRawDataReceived(Data data);
}

package com.prilenex.service.beatlight.callback;

import android.bluetooth.BluetoothDevice;

public interface BeatlightButtonCallback {
    /** buttonState holds the button number, then its event code. */
    void onButtonPressed(BluetoothDevice device, int[] buttonState);
}

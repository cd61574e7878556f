package com.prilenex.service.beatlight.scanner;

import androidx.lifecycle.LiveData;

/**
 * Whether a scan runs and whether Bluetooth is on; it posts itself on each change.
 */
public class ScannerStateLiveData extends LiveData<ScannerStateLiveData> {
    public boolean scanning;
    public boolean bluetoothEnabled;

    /** Widened so that the scanner and the service manager can post changes. */
    @Override
    public void postValue(ScannerStateLiveData value) {
        super.postValue(value);
    }
}

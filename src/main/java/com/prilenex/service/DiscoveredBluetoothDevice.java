package com.prilenex.service;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * A device seen by the scanner. ScannerDeviceLiveData updates the name, the last result and the
 * signal readings on every sighting.
 */
public class DiscoveredBluetoothDevice {
    public final BluetoothDevice device;
    public String name;
    public ScanResult lastScanResult;
    public int rssi;
    public int previousRssi;
    /** Starts below any real reading, so the first sighting sets it. */
    public int highestRssi = -128;

    public DiscoveredBluetoothDevice(ScanResult scanResult) {
        device = scanResult.getDevice();
        lastScanResult = scanResult;
    }
}

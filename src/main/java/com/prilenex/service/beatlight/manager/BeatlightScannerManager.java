package com.prilenex.service.beatlight.manager;

import android.content.Context;
import android.os.Handler;

import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.DiscoveredBluetoothDevice;
import com.prilenex.service.beatlight.scanner.Scanner;

import java.util.ArrayList;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;

/**
 * Owns the current Scanner and the handler (BeatlightScannerManager$1) that turns its results and
 * the scan timeout into BeatSyncServiceManager statuses. One instance is shared.
 */
public class BeatlightScannerManager {
    public static BeatlightScannerManager instance;
    public static Context context;
    /** Receives the handler's statuses; null while no scan is wanted. */
    public static BeatSyncServiceManager syncServiceManager;
    /** The filters the next Scanner is built with. */
    public static ArrayList scanFilters;
    public static ArrayList scanAddresses;

    public Scanner scanner;
    /** Takes the scan timeout (1000), a discovered device (1001) and a scan error (1002). */
    public final Handler handler = new BeatlightScannerManager$1(this);
    public int scanCount = 0;
    public boolean deviceFound = false;
    public DiscoveredBluetoothDevice discoveredDevice;

    public static BeatlightScannerManager getInstance(Context context) {
        BeatlightScannerManager.context = context;
        if (instance == null) {
            instance = new BeatlightScannerManager();
        }
        return instance;
    }

    /**
     * Ends the running scan pass, so that the next DEVICE_SCAN_START begins a new one.
     */
    public final void updateScan() {
        stopScan();
    }

    public final void stopScan() {
        if (scanner != null && scanner.stateLiveData.scanning) {
            BluetoothLeScannerCompat.getScanner().stopScan(scanner.scanCallback);
            scanner.stateLiveData.scanning = false;
            scanner.stateLiveData.postValue(scanner.stateLiveData);
        }
    }
}

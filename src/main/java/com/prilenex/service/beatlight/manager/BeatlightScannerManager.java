package com.prilenex.service.beatlight.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.DiscoveredBluetoothDevice;
import com.prilenex.service.beatlight.scanner.Scanner;

import java.util.ArrayList;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;

/**
 * Owns the current Scanner and the handler (ScanHandler) that turns its results and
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
    public final Handler handler = new ScanHandler(this);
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

    /**
     * Handles scanner messages: 1000 is a scan tick, 1001 a discovered device, 1002 an error. The
     * no-argument Handler constructor binds to the looper of the constructing thread.
     */
    static class ScanHandler extends Handler {
        public final BeatlightScannerManager scannerManager;

        public ScanHandler(final BeatlightScannerManager scannerManager) {
            super();
            this.scannerManager = scannerManager;
        }

        @Override
        public final void handleMessage(final Message msg) {
            if (msg.what == 1000) {
                // The count is incremented before updateScan(), so updateScan() sees the new value.
                this.scannerManager.scanCount++;
                this.scannerManager.updateScan();
                final BeatSyncServiceManager syncServiceManager = BeatlightScannerManager.syncServiceManager;
                if (syncServiceManager != null) {
                    syncServiceManager.handleStatus(BeatSyncServiceManager.ConnectionStatus.DEVICE_SCAN_START);
                }
            }
            if (msg.what == 1001) {
                // discoveredDevice must be non-null when 1001 arrives; it is dereferenced before
                // syncServiceManager is checked.
                final DiscoveredBluetoothDevice discoveredDevice = this.scannerManager.discoveredDevice;
                final String name = discoveredDevice.name;
                discoveredDevice.device.getAddress();
                this.scannerManager.updateScan();
                if (BeatlightScannerManager.syncServiceManager != null) {
                    final String deviceName = this.scannerManager.discoveredDevice.name;
                    this.scannerManager.discoveredDevice.device.getAddress();

                    // Stored before the status is sent, so handlers of DEVICE_SCAN_DISCOVERED can
                    // already read scannedDevice. BeatlightControlManager.onDeviceConnected later
                    // copies it to connectTarget.
                    BeatlightScannerManager.syncServiceManager.scannedDevice = this.scannerManager.discoveredDevice;
                    BeatlightScannerManager.syncServiceManager.handleStatus(BeatSyncServiceManager.ConnectionStatus.DEVICE_SCAN_DISCOVERED);
                }
            }
            if (msg.what == 1002 && BeatlightScannerManager.syncServiceManager != null) {
                // The error is reported before the status. When no syncServiceManager is set, message
                // 1002 is silently dropped.
                BeatlightScannerManager.syncServiceManager.notifyError(BeatSyncServiceManager.ErrorStatus.ERROR_BLUETOOTH_DISABLE);
                BeatlightScannerManager.syncServiceManager.handleStatus(BeatSyncServiceManager.ConnectionStatus.NATIVE_DEVICE_ERROR);
            }
        }
    }
}

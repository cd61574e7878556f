package com.prilenex.service.beatlight.manager;

import android.os.Handler;
import android.os.Message;

import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.DiscoveredBluetoothDevice;

/**
 * Handles scanner messages: 1000 is a scan tick, 1001 a discovered device, 1002 an error. The
 * no-argument Handler constructor binds to the looper of the constructing thread.
 */
class BeatlightScannerManager$1 extends Handler {
    public final BeatlightScannerManager scannerManager;

    public BeatlightScannerManager$1(final BeatlightScannerManager scannerManager) {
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
                // already read scannedDevice. BeatlightControlManager.a() later copies it to
                // connectTarget.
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

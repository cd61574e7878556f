/*
 * Sets up a Bluetooth LE scan session. The constructor stores the context and filters in static
 * fields, builds a ScannerStateLiveData holding the scanning and Bluetooth-enabled flags and a
 * ScannerDeviceLiveData holding found devices, then registers receivers for adapter state and
 * location mode changes. Scan results arrive through scanCallback, which merges each ScanResult
 * into deviceLiveData. When onBatchScanResults sees a result that passes the filters, it hands the
 * first filtered device to the BeatlightScannerManager held in managerRef and stops the scan.
 * The receivers and the callback all change stateLiveData's flags and then post it.
 */
package com.prilenex.service.beatlight.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.prilenex.service.beatlight.manager.BeatlightScannerManager;
import com.prilenex.service.utils.CheckUtils;

import java.util.List;
import java.util.Objects;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class Scanner {

    /**
     * Static, so every Scanner shares it and the latest constructor call replaces it; scanCallback
     * reads it for SharedPreferences and location checks.
     */
    public static Context appContext;

    /**
     * Static copies of the filter lists given to the most recent constructor; deviceLiveData
     * receives the same lists directly.
     */
    public static List nameFilters;
    public static List addressFilters;

    /**
     * Must be assigned before onBatchScanResults reports a matching result, since it reads
     * managerRef without a null check.
     */
    public BeatlightScannerManager managerRef; // 기기를 찾으면 BeatlightScannerManager 로 넘겨주는 참조
    /**
     * Assigned in the constructor, and the receivers are registered only after it and
     * stateLiveData exist.
     */
    public final ScannerDeviceLiveData deviceLiveData;


    /**
     * 스캔 진행 여부와 블루투스 활성화 여부를 담는 상태
     */
    public final ScannerStateLiveData stateLiveData;

    /**
     * Broadcast receiver to monitor the changes in the Bluetooth adapter state.
     */
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // Missing extras default to STATE_OFF, so an intent without them looks like an adapter
            // that was off and stays off, and the OFF branch then does nothing.
            final int state      = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            final int prevState  = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            switch (state) {
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF:
                    // 이전 상태가 Off 상태가 아니었고, 스캔이 진행 중이었다면 스캔을 중단하고 livedata 값 변경
                    if(prevState != BluetoothAdapter.STATE_TURNING_OFF && prevState != BluetoothAdapter.STATE_OFF){
                        // The compat scanner is stopped only when stateLiveData says a scan is
                        // running; the Bluetooth-enabled flag below is cleared in either case.
                        if (stateLiveData.scanning && stateLiveData.bluetoothEnabled){
                            final BluetoothLeScannerCompat scannerCompat = BluetoothLeScannerCompat.getScanner();
                            if (scanCallback == null) {
                                throw new IllegalArgumentException("callback is null");
                            }
                            scannerCompat.stopScan(scanCallback);
                            stateLiveData.scanning = false;
                            stateLiveData.postValue(stateLiveData);
                        }
                        synchronized (stateLiveData) {
                            stateLiveData.bluetoothEnabled = false;
                            stateLiveData.postValue(stateLiveData);
                        }
                    }
                    break;
                // Only STATE_ON sets the flag back to true; STATE_TURNING_ON and any other state
                // leave stateLiveData unchanged.
                case BluetoothAdapter.STATE_ON:
                    stateLiveData.bluetoothEnabled = true;
                    stateLiveData.postValue(stateLiveData);
                    break;
            }
        }
    };

    /**
     * Broadcast receiver to monitor the changes in the location provider.
     */
    public final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        // Changes no flag in stateLiveData; a location mode change only posts it again.
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            CheckUtils.isLocationEnabled(context);             // 반환값은 사용안됨
            stateLiveData.postValue(stateLiveData);  // 상태를 다시 알린다
        }
    };

    /**
     * Every result path first updates the location_not_required preference and then merges data
     * into deviceLiveData; the error path only clears the scanning flag.
     */
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public final void onBatchScanResults(final List<ScanResult> results) {

            final ScannerDeviceLiveData parentDeviceLiveData = deviceLiveData;

            // The preference defaults to true. When it is true and location is off, it is written
            // as false, and nothing in this class sets it back, so later calls skip the location
            // check.
            boolean showLocationNeededWarning = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("location_not_required", true);
            if (showLocationNeededWarning) {
                boolean locationNeeded = !CheckUtils.isLocationEnabled(appContext);
                if (locationNeeded) {
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                            .putBoolean("location_not_required", false).apply();
                }
            }

            //----------------------------------------------------------------- 기기 추가 또는 업데이트 과정
            boolean needToRefresh = false;
            // Every result in the batch is merged before any refresh, so one refresh covers the
            // whole batch; needToRefresh becomes true if any single result passes the filters.
            for (final ScanResult device : results) {
                //업데이트 과정을 거치고, 필터에 맞는 기기가 있으면 갱신해주겠다
                boolean shown = parentDeviceLiveData.addOrUpdateDevice(device);
                needToRefresh = needToRefresh || shown;
                device.getDevice().getName();
                device.getDevice().getAddress();
            }
            // If any matching device has been found, refresh the devices
            if (needToRefresh) {
                // 필터 조건에 맞는 기기를 filteredDevices 에 필터에 맞게 업데이트
                // 관련 필터 변수는 ScannerDeviceLiveData 최상단에 static 으로 선언되어 있다.
                parentDeviceLiveData.refreshDevices();
                stateLiveData.postValue(stateLiveData);

                // 찾은 첫 번째 기기를 매니저에 넘기고 스캔을 중단한 뒤, 핸들러 메시지를 교체한다.
                final BeatlightScannerManager scannerManager = managerRef;
                final Handler handler = scannerManager.handler;
                // filteredDevices is non-empty here because refreshDevices rebuilt it with the
                // same tests that made a result report true. Index 0 is therefore the
                // earliest-added matching device.
                scannerManager.discoveredDevice = parentDeviceLiveData.filteredDevices.get(0);
                if (!scannerManager.deviceFound) {
                    scannerManager.deviceFound = true;
                }
                // The scan is stopped before the handler is touched; any queued message 1000 is
                // removed before an empty message 1001 is sent to the manager's handler.
                scannerManager.stopScan();
                handler.removeMessages(1000);
                handler.sendEmptyMessage(1001);
            }
        }

        // Single-result path: merges the result and refreshes when it passes the filters, but
        // unlike onBatchScanResults it neither passes a device to the manager nor stops the scan.
        @Override
        public final void onScanResult(final int callbackType, final ScanResult result) {

            final ScannerDeviceLiveData parentDeviceLiveData = deviceLiveData;

            boolean showLocationNeededWarning = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("location_not_required", true);
            if (showLocationNeededWarning) {
                boolean locationNeeded = !CheckUtils.isLocationEnabled(appContext);
                if (locationNeeded) {
                    PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                            .putBoolean("location_not_required", false).apply();
                }
            }

            final boolean shown = parentDeviceLiveData.addOrUpdateDevice(result);
            if (shown) {
                parentDeviceLiveData.refreshDevices();
                stateLiveData.postValue(stateLiveData);
                result.getDevice().getAddress();
            }
        }

        // Devices already collected in deviceLiveData are kept; only the scanning flag changes.
        @Override
        public final void onScanFailed(final int errorCode) {
            // 스캔 실패 시 스캔 중 상태를 해제한다.
            stateLiveData.scanning = false;
            stateLiveData.postValue(stateLiveData);
        }
    };


    public interface CallBack {
    }

    /**
     * Creates a new scanner instance
     *
     * @param context the context
     * @param nameFilters device names to accept
     * @param addressFilters device addresses to accept
     */
    public Scanner(final Context context, List nameFilters, List addressFilters) {
        appContext = context;

        Scanner.nameFilters = nameFilters;
        Scanner.addressFilters = addressFilters;

        Objects.toString(nameFilters);
        Objects.toString(addressFilters);

        PreferenceManager.getDefaultSharedPreferences(appContext);

        /* 2-1.
        Are Bluetooth sensors enabled? */
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without a Bluetooth adapter gets null from getDefaultAdapter and is treated as
        // disabled.
        final boolean adapterEnabled = (adapter != null && adapter.isEnabled());

        /* 2-2.
        Are Physical sensors enabled? */
        CheckUtils.isLocationEnabled(appContext);

        /* 2-3.
        Get current scanning state */
        stateLiveData = new ScannerStateLiveData();
        // Starts as not scanning; the enabled flag is copied from the adapter now and afterwards
        // kept current by stateReceiver.
        stateLiveData.scanning = false;
        stateLiveData.bluetoothEnabled = adapterEnabled;
        stateLiveData.postValue(stateLiveData);

        /* 2-4.
        Live data holding currently visible devices */
        deviceLiveData = new ScannerDeviceLiveData(nameFilters, addressFilters);

        // Register broadcast receivers
        /* 2-5.
          블루투스 상태 또는 위치 설정 변경을 관찰한다.
         */
        appContext.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Registered only after both LiveData fields exist, because the receivers' onReceive
        // bodies use stateLiveData.
        appContext.registerReceiver(locationReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));

        // The ScannerDeviceLiveData constructor already applied these filters; each set call here
        // applies them again and ends in refreshDevices, and the state is posted afterwards
        // whichever value it returns.
        if (deviceLiveData.setNameFilter(nameFilters)) {
            stateLiveData.postValue(stateLiveData);
        } else {
            stateLiveData.postValue(stateLiveData);
        }

        if (deviceLiveData.setAddressFilter(addressFilters)) {
            stateLiveData.postValue(stateLiveData);
        } else {
            stateLiveData.postValue(stateLiveData);
        }

        // Forced to false, so refreshDevices does not hide devices whose strongest RSSI is
        // negative.
        deviceLiveData.hideNegativeRssi = false;
        if (deviceLiveData.refreshDevices()) {
            stateLiveData.postValue(stateLiveData);
        } else {
            stateLiveData.postValue(stateLiveData);
        }
    }
}

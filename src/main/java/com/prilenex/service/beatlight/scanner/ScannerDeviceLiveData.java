/*
 * Keeps every device seen during a scan, keyed by address, plus a filtered view of them that is
 * posted after each rebuild. addOrUpdateDevice merges a ScanResult into the full list and
 * reports whether that device would appear in the filtered view. refreshDevices rebuilds the view
 * by checking a required service UUID, an optional RSSI floor, and the name and address filters.
 * The filter lists are static, so all instances share whatever setNameFilter or setAddressFilter
 * stored last. Both methods that change the lists are synchronized on the instance.
 */
package com.prilenex.service.beatlight.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import androidx.lifecycle.LiveData;

import com.prilenex.service.DiscoveredBluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 *  This is the list of currently visible devices.
 *  It is updated when a device is seen again (is in range).
 */
public class ScannerDeviceLiveData extends LiveData<List<DiscoveredBluetoothDevice>> {

    //필터에 관한 변수는 static 으로 맨 위에 선언하였다.
    /**
     * The Service UUID used as filter.
     */
    public static final ParcelUuid serviceUuid = new ParcelUuid(UUID.fromString("8ec91001-f315-4f60-9fb8-838830daea50"));
    /**
     * Static and shared across instances; they are replaced only when the matching set method
     * accepts a new filter, and left as they were when it disables the filter.
     */
    public static final ArrayList<String> nameFilter = new ArrayList<String>();
    public static final ArrayList<String> addressFilter = new ArrayList<String>();

    /**
     * Set to true in the constructor and final, so a device is shown only when the service UUIDs of
     * the result's ScanRecord contain serviceUuid.
     */
    public final boolean requireServiceUuid;
    public boolean hideNegativeRssi = false;                    //true 이면 가장 강한 RSSI 가 음수인 기기를 숨긴다
    public final ArrayList<DiscoveredBluetoothDevice> devices = new ArrayList<>();  //검색된 디바이스 리스트
    /**
     * Null only until the constructor's first refreshDevices call; each refresh replaces it with a
     * new list instead of editing the old one.
     */
    public ArrayList<DiscoveredBluetoothDevice> filteredDevices = null;          //필터된 디바이스 리스트
    public boolean nameFilterEnabled = false;                  //디바이스 이름 필터링 여/부
    public boolean addressFilterEnabled = false;               //디바이스 주소 필터링 여/부

    public ScannerDeviceLiveData(final List nameFilters, final List addressFilters) {
        // The first refreshDevices runs before any filter is set, so filteredDevices is already an
        // empty list, not null, when the set methods refresh again.
        requireServiceUuid = true;
        refreshDevices();
        setNameFilter(nameFilters);
        setAddressFilter(addressFilters);
        hideNegativeRssi = false;
        refreshDevices();
    }

    /**
     * Filters devices by name filter
     */
    public final boolean matchesNameFilter(final ScanResult result) {
        // A disabled filter accepts everything. An enabled one rejects results without a
        // ScanRecord and compares names exactly and case-sensitively, so a null name never
        // matches; filter ["Lamp"] accepts "Lamp" but not "lamp".
        if (!nameFilterEnabled) return true;
        final ScanRecord record = result.getScanRecord();
        final BluetoothDevice device = result.getDevice();
        if (record != null) {
            for (int i = 0; i < nameFilter.size(); i++) {
                if (nameFilter.get(i).equals(device.getName())) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Filters devices by address filter
     */
    public final boolean matchesAddressFilter(final ScanResult result) {
        // Same rule as the name filter, applied to the address string: stored entries are 17
        // characters, such as "AA:BB:CC:DD:EE:FF", and must equal the device's address text
        // exactly, letter case included.
        if (!addressFilterEnabled) return true;

        final ScanRecord record = result.getScanRecord();
        final BluetoothDevice device = result.getDevice();
        if (record != null) {
            for (int i = 0; i < addressFilter.size(); i++) {
                //   내 기기의 주소 값과, addressFilter 에 등록된 값이 동일하다면
                if (addressFilter.get(i).equals(device.getAddress())) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Device list need to be refreshed, usually due to filter change
     *
     * @return true if list is not empty
     */
    public final synchronized boolean refreshDevices() {
        //----------------------------------------------------------------- 필터된 리스트를 새로 만든다.
        filteredDevices = new ArrayList<>();
        for (final DiscoveredBluetoothDevice device : devices) {
            //requireServiceUuid : 검색된 Device 의 광고에 필터 ServiceUuid 가 있나 확인
            final ScanResult result = device.lastScanResult;
            final boolean showNoUuid = !requireServiceUuid || result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null
                    && result.getScanRecord().getServiceUuids().contains(serviceUuid);

            final int rssi = device.highestRssi;
            // With hideNegativeRssi false this is always true; with it true, a device whose best
            // reading was -40 is hidden and one that reached 0 is kept.
            final boolean showNoSignal = !hideNegativeRssi || rssi >= 0;

            if (showNoUuid && showNoSignal) {
                if (matchesNameFilter(result) && matchesAddressFilter(result)) {
                    filteredDevices.add(device);
                }
            }
        }
        postValue(filteredDevices);
        return !filteredDevices.isEmpty();
    }

    /**
     * Sets the name filter and refreshes the filtered list. LiveData will be updated.
     * The filter is enabled only if no entry is empty or "BEATLIGHT".
     *
     * @param namefilter filter to apply
     * @return true if the filtered list is not empty
     */
    public final boolean setNameFilter(final List namefilter) {
        // Null or empty input disables the filter. Otherwise each entry is cast to String, and the
        // first empty or "BEATLIGHT" entry stops the count and disables the whole filter. For
        // example, ["A","B"] counts 2 of 2 and is enabled, while ["A","BEATLIGHT","B"] stops at 1
        // of 3 and lets all names pass.
        if (namefilter == null) {
            nameFilterEnabled = false;
        } else {
            if (namefilter.size() == 0) {
                nameFilterEnabled = false;
            } else {
                int filterCount = 0;
                for (int i = 0; i < namefilter.size(); i++) {
                    final String name = (String) namefilter.get(i);
                    if (name.equals("") || name.equals("BEATLIGHT")) {
                        break;
                    }
                    ++filterCount;
                }
                if (namefilter.size() == filterCount) {
                    nameFilterEnabled = true;
                    nameFilter.clear();
                    nameFilter.addAll(namefilter);
                } else {
                    nameFilterEnabled = false;
                }
            }
        }
        // Refreshes even when the filter state did not change, so every call rebuilds
        // filteredDevices and posts it.
        return refreshDevices();
    }

    /**
     * Sets the address filter and refreshes the filtered list. LiveData will be updated.
     * The filter is enabled only if every entry is 17 characters long.
     *
     * @param addressfilter filter to apply
     * @return true if the filtered list is not empty
     */
    public final boolean setAddressFilter(final List addressfilter) {
        // Same pattern as setNameFilter with a length rule: one entry not exactly 17 characters
        // long disables address filtering entirely, e.g. ["AA:BB:CC:DD:EE:FF", "AABB"] counts 1 of
        // 2.
        if (addressfilter == null) {
            addressFilterEnabled = false;
        } else {
            if (addressfilter.size() == 0) {
                addressFilterEnabled = false;
            } else {
                int filterCount = 0;
                for (int i = 0; i < addressfilter.size(); i++) {
                    if (((String) addressfilter.get(i)).length() != 17) {
                        break;
                    }
                    ++filterCount;
                }
                if (addressfilter.size() == filterCount) {
                    addressFilterEnabled = true;
                    addressFilter.clear();
                    addressFilter.addAll(addressfilter);
                } else {
                    addressFilterEnabled = false;
                }
            }
        }
        return refreshDevices();
    }

    /**
     *  Updates existing device or adds a new one.
     * @param result info about the device
     * @return true if the device is or would be shown in the filtered list
     */
    public final synchronized boolean addOrUpdateDevice(final ScanResult result) {
        final List<DiscoveredBluetoothDevice> devices = this.devices;
        final int n = devices.size();
        int i = 0;
        // Linear search by address string; i ends equal to n when no stored device has this
        // address, which marks the result as a new device.
        for (; i < n; ++i) {
            if (devices.get(i).device.getAddress().equals(result.getDevice().getAddress()))
                break;
        }
        final boolean empty = i == n;   // 주소가 같은 기기가 없으면 새로 추가한다
        final DiscoveredBluetoothDevice device = empty ?
                new DiscoveredBluetoothDevice(result) : devices.get(i);
        if (empty) {
            this.devices.add(device);
        }

        // Overwritten on every sighting, so name becomes null when this result has no ScanRecord,
        // even if an earlier one had a device name.
        device.lastScanResult = result;
        device.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;

        // previousRssi keeps the prior reading and highestRssi only rises: with a highest of -70,
        // a reading of -60 raises it to -60, and a later -80 leaves it there.
        device.previousRssi = device.rssi;
        device.rssi = result.getRssi();
        if (device.highestRssi < device.rssi) {
            device.highestRssi = device.rssi;
        } // most powerful signal ever noted

        /* The update device may not match the UUID filter */
        if (filteredDevices != null && filteredDevices.contains(device)) {
            return true;
        }

        // Otherwise the same tests as refreshDevices are applied to this result, so true means the
        // next refresh will include the device; nothing is added to filteredDevices here.
        final boolean hasUuid = result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null
                && result.getScanRecord().getServiceUuids().contains(serviceUuid);
        if (requireServiceUuid && !hasUuid) return false;

        final boolean strongRssi = !hideNegativeRssi || device.highestRssi >= 0;
        if (!strongRssi) return false;

       if (matchesNameFilter(result) && matchesAddressFilter(result)) {
            return true;
        }
        return false;
    }
}

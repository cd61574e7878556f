/*
 * Checks the parsing and filtering the Bluetooth code relies on, using FakeBeatlight devices and
 * hand-built notification bytes. For the device list, a FakeBeatlight's advertising bytes are
 * parsed into a ScanRecord through the scanner library's private parseFromBytes and wrapped in a
 * ScanResult for addOrUpdateDevice. After refreshDevices or a filter change, the list is read back
 * from filteredDevices. Each data callback is an anonymous subclass that appends what it receives
 * to calls, and the test compares that list with the expected sequence.
 */
package com.prilenex.service.beatlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.prilenex.service.DiscoveredBluetoothDevice;
import com.prilenex.service.FakeBeatlight;
import com.prilenex.service.beatlight.callback.BatteryLevelDataCallback;
import com.prilenex.service.beatlight.callback.BeatlightButtonDataCallback;
import com.prilenex.service.beatlight.callback.BeatlightMappingDataCallback;
import com.prilenex.service.beatlight.callback.BeatlightMemoryDataCallback;
import com.prilenex.service.beatlight.manager.BeatlightControlManager;
import com.prilenex.service.beatlight.scanner.ScannerDeviceLiveData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the BLE jobs rest on: the scan's device filters, the data callbacks' parsing, hexToBytes. */
@RunWith(RobolectricTestRunner.class)
public class BeatlightRulesTest {
    /**
     * Three MAC-style addresses, each 17 characters long.
     */
    static final String A1 = "AA:BB:CC:DD:EE:01", A2 = "AA:BB:CC:DD:EE:02", A3 = "AA:BB:CC:DD:EE:03";
    /**
     * JUnit builds a new test instance per test, so this list starts empty in each.
     */
    final List<Object> calls = new ArrayList<>();

    /**
     * parseFromBytes is not public, hence the reflection; it is static, so it is invoked with a
     * null receiver, and the ScanResult gets timestamp 0.
     */
    static ScanResult seen(FakeBeatlight light, int rssi) throws Exception {
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        parse.setAccessible(true);
        return new ScanResult(light.device, (ScanRecord) parse.invoke(null, light.advertisingData()), rssi, 0);
    }

    /**
     * Addresses of the devices that currently pass the filters, in list order.
     */
    static List<String> shown(ScannerDeviceLiveData list) {
        List<String> addresses = new ArrayList<>();
        for (DiscoveredBluetoothDevice device : list.filteredDevices) {
            addresses.add(device.device.getAddress());
        }
        return addresses;
    }

    /**
     * Each int is narrowed to a byte, so values above 127 can be written: 0xFF becomes -1.
     */
    static Data data(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        return new Data(value);
    }

    @Test
    public void deviceListNeedsTheServiceUuidAndAnExactListedName() throws Exception {
        // Name filter BEAT and WOODZ; a null address filter.
        ScannerDeviceLiveData list = new ScannerDeviceLiveData(Arrays.asList("BEAT", "WOODZ"), null);
        // The return value tells whether the device passes the filters; the name must match
        // exactly, case included, and the service UUID must be advertised.
        assertTrue(list.addOrUpdateDevice(seen(new FakeBeatlight("WOODZ", A1, true), -60)));
        assertFalse(list.addOrUpdateDevice(seen(new FakeBeatlight("WOODZ", A2, false), -60)));
        assertFalse(list.addOrUpdateDevice(seen(new FakeBeatlight("woodz", A3, true), -60)));
        // The refresh rebuilds the shown list, leaving only A1.
        list.refreshDevices();
        assertEquals(Arrays.asList(A1), shown(list));

        list.setNameFilter(Arrays.asList("WOODZ", "BEATLIGHT")); // a "BEATLIGHT" entry lets every name pass
        // A3 now appears, so the list kept it although it was refused when added; A2, which lacks
        // the service UUID, still does not.
        assertEquals(Arrays.asList(A1, A3), shown(list));
    }

    @Test
    public void deviceListFiltersByAddressAndBestRssi() throws Exception {
        // Address filter A2 and no name filter.
        ScannerDeviceLiveData list = new ScannerDeviceLiveData(null, Arrays.asList(A2));
        FakeBeatlight light = new FakeBeatlight("WOODZ", A2, true);
        // A1 fails the address filter but stays in the list, as the later check shows.
        assertFalse(list.addOrUpdateDevice(seen(new FakeBeatlight("WOODZ", A1, true), -60)));
        assertTrue(list.addOrUpdateDevice(seen(light, -60)));
        list.setAddressFilter(Arrays.asList(A2, "AABB")); // one entry not 17 long: off
        // With the address filter off, both devices are shown in the order they were added.
        assertEquals(Arrays.asList(A1, A2), shown(list));

        list.hideNegativeRssi = true; // then only a device that once reached 0 dBm or more is shown
        list.refreshDevices();
        // The light has only been seen at -60, so nothing is left.
        assertEquals(Arrays.asList(), shown(list));
        list.addOrUpdateDevice(seen(light, 0));
        // The later -80 doesn't undo the earlier 0: the best RSSI is kept, so the light stays
        // shown.
        list.addOrUpdateDevice(seen(light, -80));
        list.refreshDevices();
        assertEquals(Arrays.asList(A2), shown(list));
    }

    @Test
    public void batteryLevelIsClampedTo100AndANegativeByteIsInvalid() {
        // Only level and invalid reports are recorded; raw data is ignored.
        BatteryLevelDataCallback battery = new BatteryLevelDataCallback() {
            public void onBatteryLevelChanged(BluetoothDevice device, int level) { calls.add(level); }
            public void onRawDataReceived(Data data) { }
            public void onInvalidDataReceived(BluetoothDevice device, Data data) { calls.add("invalid"); }
        };
        battery.onDataReceived(null, data(42));
        // 120 is clamped to 100.
        battery.onDataReceived(null, data(120));
        // 0xC8 is 200 unsigned but -56 as a signed byte, so it is reported invalid rather than
        // clamped.
        battery.onDataReceived(null, data(0xC8));
        assertEquals(Arrays.asList(42, 100, "invalid"), calls);
    }

    @Test
    public void mappingIsOneOrZeroAndButtonsAreTwoSignedBytes() {
        BeatlightMappingDataCallback mapping = new BeatlightMappingDataCallback() {
            public void onMappingChanged(BluetoothDevice device, boolean on) { calls.add(on); }
            public void onRawDataReceived(Data data) { }
            public void onInvalidDataReceived(BluetoothDevice device, Data data) { calls.add("invalid"); }
        };
        mapping.onDataReceived(null, data(1));
        mapping.onDataReceived(null, data(0));
        // Any value other than 1 or 0 is invalid.
        mapping.onDataReceived(null, data(2));
        new BeatlightButtonDataCallback() {
            public void onButtonPressed(BluetoothDevice device, int[] state) { calls.add(Arrays.toString(state)); }
        }.onDataReceived(null, data(2, 0xFF, 7));
        assertEquals(Arrays.asList(true, false, "invalid", "[2, -1]"), calls);
    }

    @Test
    public void memoryNeedsLowNibbleAAndTakesCommandsZeroAndOneOf20Or4Bytes() {
        // The first byte's low nibble must be A and its high nibble picks command 0 (A) or 1 (B);
        // 20 bytes select the long report and 4 bytes the short one.
        BeatlightMemoryDataCallback memory = new BeatlightMemoryDataCallback() {
            public void onMemoryLongDataA(BluetoothDevice device, byte[] data) { calls.add("longA " + data.length); }
            public void onMemoryLongDataB(BluetoothDevice device, byte[] data) { calls.add("longB " + data.length); }
            public void onMemoryShortDataA(BluetoothDevice device, byte[] data) { calls.add("shortA " + data.length); }
            public void onMemoryShortDataB(BluetoothDevice device, byte[] data) { calls.add("shortB " + data.length); }
            public void onRawDataReceived(Data data) { }
            public void onInvalidDataReceived(BluetoothDevice device, Data data) { calls.add("invalid"); }
        };
        byte[] twenty = new byte[20];
        twenty[0] = 0x0A;
        // 0x0A is command 0 with 20 bytes, so longA.
        memory.onDataReceived(null, new Data(twenty));
        // 0x1A is command 1 with 4 bytes, so shortB.
        memory.onDataReceived(null, data(0x1A, 0, 0, 0));
        memory.onDataReceived(null, data(0x0A, 0, 0, 0));
        memory.onDataReceived(null, data(0x2A, 0, 0, 0)); // command 2: dropped
        memory.onDataReceived(null, data(0x0A, 0));       // 2 bytes: dropped
        // A low nibble of B is the only case here that reaches onInvalidDataReceived; command 2
        // and the 2-byte frame are dropped silently.
        memory.onDataReceived(null, data(0x0B, 0, 0, 0));
        assertEquals(Arrays.asList("longA 20", "shortB 4", "shortA 4", "invalid"), calls);
    }

    @Test
    public void hexToBytesReadsPairsOfDigits() {
        // Digits are read in either case, two per byte, so "FF" gives -1.
        assertArrayEquals(new byte[] {0x0a, -1}, BeatlightControlManager.hexToBytes("0aFF"));
        // With an odd count the last digit is left out: "abc" gives only 0xab.
        assertArrayEquals(new byte[] {(byte) 0xab}, BeatlightControlManager.hexToBytes("abc"));
        // Both empty and null input give null, not an empty array.
        assertNull(BeatlightControlManager.hexToBytes(""));
        assertNull(BeatlightControlManager.hexToBytes(null));
    }
}

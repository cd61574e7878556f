package com.prilenex.service;

import static com.prilenex.service.BeatSyncServiceManager.ConnectionStatus.*;
import static com.prilenex.service.BeatSyncServiceManager.ErrorStatus.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.prilenex.service.beatlight.classmodels.BeatlightInfo;
import com.prilenex.service.beatlight.manager.BeatlightControlManager;
import com.prilenex.service.beatlight.manager.BeatlightScannerManager;
import com.prilenex.woodz.MainApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The BLE jobs of BeatSyncServiceManager as the app drives them, against a FakeBeatlight. */
@RunWith(RobolectricTestRunner.class)
public class BeatSyncServiceManagerTest {
    final List<Object> events = new ArrayList<>();
    BeatSyncServiceManager manager;

    @Before
    public void setUp() {
        manager = MainApplication.beatSyncServiceManager;
        manager.listener = new BeatSyncServiceInterface() {
            public void onSyncPlayerStatusChanged(BeatSyncServiceManager.SyncPlayerStatus status) { }
            public void onDeviceMessage(String message) { events.add(message); }
            public void onErrorStatusChanged(BeatSyncServiceManager.ErrorStatus error) { events.add(error); }
            public void onBeatlightInfoChanged(BeatlightInfo info) { events.add(info); }
            public void onButtonStatusChanged(int index, BeatSyncServiceManager.ButtonStatus value) { events.add(index + " " + value); }
            public void onConnectionStatusChanged(BeatSyncServiceManager.ConnectionStatus status) { events.add(status); }
        };
        FakeBeatlight.radios(true, true, true);
        idle(0);
        events.clear();
    }

    /** The managers are singletons that outlive the test's application: the next test makes new ones. */
    @After
    public void tearDown() {
        BeatlightControlManager.instance = null;
        BeatlightScannerManager.instance = null;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    Object last() {
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Finds the light by its address and connects to it, as the device dialog does. */
    void connect(FakeBeatlight light) {
        manager.startScanByAddress(light.device.getAddress());
        light.advertise();
        idle(200);
        events.clear();
        manager.pendingStatus = DEVICE_CONNECT_START;
        manager.handleStatus(DEVICE_CONNECT_START);
        FakeBeatlight.await(() -> last() == DEVICE_CONNECTED);
    }

    @Test
    public void scanByServiceNamesTakesAListedNameWithTheServiceUuid() {
        FakeBeatlight otherName = new FakeBeatlight("OTHER", "AA:BB:CC:DD:EE:02", true);
        FakeBeatlight noUuid = new FakeBeatlight("WOODZ", "AA:BB:CC:DD:EE:03", false);
        FakeBeatlight light = new FakeBeatlight("WOODZ", "AA:BB:CC:DD:EE:01", true);
        BeatSyncServiceManager.setScanFilters(new ArrayList<>(Arrays.asList("BEAT", "WOODZ")), null);
        manager.pendingStatus = DEVICE_SCAN_START;
        manager.handleStatus(NATIVE_DEVICE_CHECK);
        assertEquals(Arrays.asList(NATIVE_DEVICE_RESTORED, DEVICE_SCANNING, DEVICE_SCAN_START, ERROR_OK, NATIVE_DEVICE_CHECK), events);
        otherName.advertise();
        noUuid.advertise();
        idle(10_000);
        assertNull(manager.scannedDevice);
        assertEquals(Arrays.asList(DEVICE_SCANNING, DEVICE_SCAN_START), events.subList(5, 7)); // the timeout's new pass
        assertTrue(scanning());

        light.advertise();
        idle(200);
        assertEquals(light.device, manager.scannedDevice.device);
        assertEquals(DEVICE_SCAN_DISCOVERED, last());
        assertTrue(!scanning());
    }

    @Test
    public void scanByAddressTakesOnlyThatAddress() {
        FakeBeatlight first = new FakeBeatlight("WOODZ", "AA:BB:CC:DD:EE:01", true);
        FakeBeatlight second = new FakeBeatlight("WOODZ", "AA:BB:CC:DD:EE:02", true);
        manager.startScanByAddress("AA:BB:CC:DD:EE:02");
        first.advertise();
        idle(200);
        assertNull(manager.scannedDevice);
        second.advertise();
        idle(200);
        assertEquals(second.device, manager.scannedDevice.device);
    }

    @Test
    public void deviceCheckReportsWhatIsOffAndTheReceiversRunItAgain() {
        FakeBeatlight.radios(true, false, true);
        manager.pendingStatus = DEVICE_SCAN_START;
        manager.handleStatus(NATIVE_DEVICE_CHECK);
        assertEquals(Arrays.asList(ERROR_BLUETOOTH_DISABLE, NATIVE_DEVICE_ERROR), events);
        assertEquals(NATIVE_DEVICE_ERROR, manager.connectionStatus);
        idle(0);
        events.clear();

        FakeBeatlight.radios(true, true, true); // Bluetooth back on: the check passes and the scan starts
        idle(0);
        assertEquals(Arrays.asList(NATIVE_DEVICE_RESTORED, DEVICE_SCANNING, DEVICE_SCAN_START, ERROR_OK, NATIVE_DEVICE_CHECK), events);
        assertTrue(scanning());
        events.clear();

        FakeBeatlight.radios(false, true, false); // network and location lost: each receiver checks
        idle(0);
        List<Object> failed = Arrays.asList(ERROR_NETWORK_NOT_CONNECTED, ERROR_GPS_DISABLE, NATIVE_DEVICE_ERROR);
        assertEquals(Arrays.asList(failed, failed), Arrays.asList(events.subList(0, 3), events.subList(3, 6)));
        assertEquals(6, events.size());
    }

    @Test
    public void connectsToTheScannedDeviceAndDisconnects() {
        FakeBeatlight light = new FakeBeatlight("WOODZ", "AA:BB:CC:DD:EE:01", true);
        connect(light);
        assertEquals(Arrays.asList(DEVICE_CONNECT_START, DEVICE_CONNECTING, "0 BUTTON_RELEASE", DEVICE_CONNECTED), events);
        assertTrue(manager.deviceReady);
        assertEquals(light.device, manager.connectTarget.device);
        BeatlightControlManager control = manager.controlManager;
        assertTrue(control.hasMappingCharacteristics && control.hasVer2Characteristics
                && control.hasBatteryCharacteristic && control.hasDeviceInfoCharacteristics);

        events.clear();
        manager.pendingStatus = IDLE; // as the dialog's disconnectDevice does
        manager.handleStatus(DEVICE_DISCONNECT_START);
        FakeBeatlight.await(() -> events.size() == 5);
        assertEquals(Arrays.asList(DEVICE_DISCONNECT_START, DEVICE_DISCONNECTING, IDLE, DEVICE_DISCONNECTED, DEVICE_DISCONNECTED), events);
        assertTrue(!manager.deviceReady);
    }

    @Test
    public void aLinkLossEndsInDeviceLost() throws InterruptedException {
        FakeBeatlight light = new FakeBeatlight("WOODZ", "AA:BB:CC:DD:EE:01", true);
        connect(light);
        events.clear();
        light.linkLoss();
        FakeBeatlight.await(() -> last() == DEVICE_LOST);
        Thread.sleep(500); // time for a reconnection, which must not come
        idle(1000);
        assertEquals(DEVICE_LOST, last());
        assertEquals(DEVICE_LOST, manager.connectionStatus);
        assertTrue(!manager.deviceReady);
    }

    @Test
    public void writesFramesOnlyWhileReady() {
        FakeBeatlight light = new FakeBeatlight("WOODZ", "AA:BB:CC:DD:EE:01", true);
        manager.sendLedColor(1, 2, 3);
        manager.writeCommand("0102030405060708090a0b0c0d0e0f1011121314");
        connect(light);
        manager.sendLedColor(255, 128, 1);
        manager.sendSyncData("0102030405060708090a0b0c0d0e0f10111213ff");
        manager.writeCommand("0102"); // not 20 bytes: dropped
        idle(0);
        List<byte[]> control = light.written(FakeBeatlight.CONTROL);
        List<byte[]> ver2 = light.written(FakeBeatlight.VER2);
        assertEquals(1, control.size());
        assertArrayEquals(new byte[] {1, 0, 0, (byte) 0xff, (byte) 0x80, 1, 0, 0}, control.get(0));
        assertEquals(1, ver2.size());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, -1}, ver2.get(0));
        assertEquals("0102030405060708090a0b0c0d0e0f10111213ff", last());
    }

    @Test
    public void readDeviceInfoReportsEachValueFromItsCharacteristic() {
        FakeBeatlight light = new FakeBeatlight("WOODZ", "AA:BB:CC:DD:EE:01", true);
        connect(light);
        events.clear();
        light.answer(FakeBeatlight.BATTERY, new byte[] {42});
        manager.readDeviceInfo();
        FakeBeatlight.await(() -> last() instanceof BeatlightInfo);
        idle(100);
        assertEquals(1, events.size());
        BeatlightInfo info = (BeatlightInfo) events.get(0);
        assertEquals(Arrays.asList("WOODZ", "AA:BB:CC:DD:EE:01", "model", "serial", "firmware", "42"),
                Arrays.asList(info.name, info.address, info.modelName, info.serialNumber, info.firmwareRevision, info.rssi));
    }

    @Test
    public void aButtonNotificationReachesTheListener() {
        FakeBeatlight light = new FakeBeatlight("WOODZ", "AA:BB:CC:DD:EE:01", true);
        connect(light);
        events.clear();
        light.notify(FakeBeatlight.BUTTON, 1, 1);
        idle(0);
        assertEquals(Arrays.asList("1 BUTTON_PUSH"), events);
    }
}

/*
 * Drives the app's shared BeatSyncServiceManager through scanning, device checks, connecting,
 * disconnecting, link loss, writes, device-info reads and button notifications, with FakeBeatlight
 * standing in for the light and the radios. The listener set in setUp appends every callback to
 * events in order, so each test asserts the exact sequence of statuses, errors, messages and info.
 * Jobs start by setting pendingStatus and then calling handleStatus, and the paused main looper is
 * advanced with idle or FakeBeatlight.await before each check.
 */
package com.prilenex.service;

import static com.prilenex.service.BeatSyncServiceManager.ConnectionStatus.*;
import static com.prilenex.service.BeatSyncServiceManager.ErrorStatus.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.prilenex.service.BeatSyncServiceManager.ConnectionStatus;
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
import org.robolectric.RuntimeEnvironment;

/** The BLE jobs of BeatSyncServiceManager as the app drives them, against a FakeBeatlight. */
@RunWith(RobolectricTestRunner.class)
public class BeatSyncServiceManagerTest {
    /**
     * Upper-case addresses, as FakeBeatlight expects; A2 plays the second or wrong light.
     */
    static final String A1 = "AA:BB:CC:DD:EE:01", A2 = "AA:BB:CC:DD:EE:02";
    final List<Object> events = new ArrayList<>();
    /**
     * Runs after each button event is recorded; writesFramesOnlyWhileReady swaps it to act in the
     * middle of initialization.
     */
    Runnable onButton = () -> { };
    /**
     * Taken from the application rather than built here, so the tests exercise the instance the
     * app itself uses.
     */
    final BeatSyncServiceManager manager = MainApplication.beatSyncServiceManager;

    @Before
    public void setUp() {
        manager.listener = new BeatSyncServiceInterface() {
            public void onSyncPlayerStatusChanged(BeatSyncServiceManager.SyncPlayerStatus status) { }
            public void onDeviceMessage(String message) { events.add(message); }
            public void onErrorStatusChanged(BeatSyncServiceManager.ErrorStatus error) { events.add(error); }
            public void onBeatlightInfoChanged(BeatlightInfo info) { events.add(info); }
            // Button events are recorded as "index value" strings, e.g. "0 BUTTON_RELEASE", so
            // they compare directly with string entries in the expected lists.
            public void onButtonStatusChanged(int index, BeatSyncServiceManager.ButtonStatus value) { events.add(index + " " + value); onButton.run(); }
            public void onConnectionStatusChanged(ConnectionStatus status) { events.add(status); }
        };
        // Radios on, then idle(0) runs the posted broadcasts, and whatever they produced is
        // cleared so every test's events start empty.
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

    /**
     * Advances the paused main looper's clock by millis, running each task due in that span;
     * idle(0) runs only what is already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A scan counts as running while the scanner's shadow holds at least one callback.
     */
    static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /**
     * null when nothing has been recorded, so an await on last() just keeps waiting.
     */
    Object last() {
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** Finds the light by its address and connects to it, as the device dialog does. */
    FakeBeatlight connect() {
        FakeBeatlight light = startConnecting(new FakeBeatlight("WOODZ", A1, true));
        FakeBeatlight.await(() -> last() == DEVICE_CONNECTED);
        return light;
    }

    /**
     * Lets the address scan find one advertisement within 200 ms, then clears the scan's events so
     * the caller sees only the connection's.
     */
    FakeBeatlight startConnecting(FakeBeatlight light) {
        manager.startScanByAddress(light.device.getAddress());
        light.advertise();
        idle(200);
        events.clear();
        manager.pendingStatus = DEVICE_CONNECT_START;
        manager.handleStatus(DEVICE_CONNECT_START);
        return light;
    }

    @Test
    public void scanByServiceNamesTakesAListedNameWithTheServiceUuid() {
        FakeBeatlight otherName = new FakeBeatlight("OTHER", A2, true);
        FakeBeatlight noUuid = new FakeBeatlight("WOODZ", "AA:BB:CC:DD:EE:03", false);
        FakeBeatlight light = new FakeBeatlight("WOODZ", A1, true);
        BeatSyncServiceManager.setScanFilters(new ArrayList<>(Arrays.asList("BEAT", "WOODZ")), null);
        manager.pendingStatus = DEVICE_SCAN_START;
        // The expected list shows the scan's statuses arriving before the ERROR_OK and
        // NATIVE_DEVICE_CHECK of the check that started it.
        manager.handleStatus(NATIVE_DEVICE_CHECK);
        assertEquals(Arrays.asList(NATIVE_DEVICE_RESTORED, DEVICE_SCANNING, DEVICE_SCAN_START, ERROR_OK, NATIVE_DEVICE_CHECK), events);
        otherName.advertise();
        noUuid.advertise();
        Intent adapterState = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Counted now so the timeout's new pass can be shown not to register further adapter-state
        // receivers.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(adapterState).size();
        // Neither report matches: OTHER is not a listed name and the second WOODZ lacks the
        // service UUID; ten seconds lets the scan time out and begin again.
        idle(10_000);
        assertNull(manager.scannedDevice);
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(adapterState).size());
        assertEquals(Arrays.asList(DEVICE_SCANNING, DEVICE_SCAN_START), events.subList(5, 7)); // the timeout's new pass
        assertTrue(scanning());

        // Matches both the name list and the UUID, so the scan stops and scanning() turns false.
        light.advertise();
        idle(200);
        assertEquals(light.device, manager.scannedDevice.device);
        assertEquals(Arrays.asList(IDLE, DEVICE_SCAN_STOP, DEVICE_SCAN_DISCOVERED), events.subList(7, events.size()));
        assertFalse(scanning());
    }

    @Test
    public void scanByAddressTakesOnlyThatAddress() {
        FakeBeatlight first = new FakeBeatlight("WOODZ", A1, true);
        FakeBeatlight second = new FakeBeatlight("WOODZ", A2, true);
        manager.startScanByAddress(A2);
        // A1 advertises while the scan looks for A2 and must be passed over.
        first.advertise();
        idle(200);
        assertNull(manager.scannedDevice);
        second.advertise();
        idle(200);
        assertEquals(second.device, manager.scannedDevice.device);
    }

    @Test
    public void deviceCheckReportsWhatIsOffAndTheReceiversRunItAgain() {
        // Only Bluetooth off, so the single error is ERROR_BLUETOOTH_DISABLE and connectionStatus
        // stays NATIVE_DEVICE_ERROR.
        FakeBeatlight.radios(true, false, true);
        manager.pendingStatus = DEVICE_SCAN_START;
        manager.handleStatus(NATIVE_DEVICE_CHECK);
        assertEquals(Arrays.asList(ERROR_BLUETOOTH_DISABLE, NATIVE_DEVICE_ERROR), events);
        assertEquals(NATIVE_DEVICE_ERROR, manager.connectionStatus);
        // Runs the Bluetooth-off broadcast so its events are cleared with the rest.
        idle(0);
        events.clear();

        FakeBeatlight.radios(true, true, true); // Bluetooth back on: the check passes and the scan starts
        idle(0);
        assertEquals(Arrays.asList(NATIVE_DEVICE_RESTORED, DEVICE_SCANNING, DEVICE_SCAN_START, ERROR_OK, NATIVE_DEVICE_CHECK), events);
        assertTrue(scanning());
        events.clear();

        // Two broadcasts, connectivity and location mode, each run the whole check, so the two
        // errors and NATIVE_DEVICE_ERROR appear twice; Bluetooth is unchanged and sends none.
        FakeBeatlight.radios(false, true, false); // network and location lost: each receiver checks
        idle(0);
        assertEquals(Arrays.asList(ERROR_NETWORK_NOT_CONNECTED, ERROR_GPS_DISABLE, NATIVE_DEVICE_ERROR,
                ERROR_NETWORK_NOT_CONNECTED, ERROR_GPS_DISABLE, NATIVE_DEVICE_ERROR), events);
    }

    @Test
    public void connectsToTheScannedDeviceAndDisconnects() {
        FakeBeatlight light = connect();
        // The button read during initialization reports button 0 released before DEVICE_CONNECTED.
        assertEquals(Arrays.asList(DEVICE_CONNECT_START, DEVICE_CONNECTING, "0 BUTTON_RELEASE", DEVICE_CONNECTED), events);
        assertTrue(manager.deviceReady);
        assertEquals(light.device, manager.connectTarget.device);
        BeatlightControlManager control = manager.controlManager;
        // Discovery found every characteristic group FakeBeatlight offers.
        assertTrue(control.hasMappingCharacteristics && control.hasVer2Characteristics
                && control.hasBatteryCharacteristic && control.hasDeviceInfoCharacteristics);

        events.clear();
        manager.pendingStatus = IDLE; // as the dialog's disconnectDevice does
        manager.handleStatus(DEVICE_DISCONNECT_START);
        // DEVICE_DISCONNECTED comes twice in the expected list, so the wait is for all five events
        // rather than the first one.
        FakeBeatlight.await(() -> events.size() == 5);
        assertEquals(Arrays.asList(DEVICE_DISCONNECT_START, DEVICE_DISCONNECTING, IDLE, DEVICE_DISCONNECTED, DEVICE_DISCONNECTED), events);
        assertFalse(manager.deviceReady);
    }

    @Test
    public void aDeviceWithoutTheBeatlightServiceIsRefusedAfterOneWithIt() {
        connect();
        manager.pendingStatus = IDLE;
        manager.handleStatus(DEVICE_DISCONNECT_START);
        FakeBeatlight.await(() -> events.contains(DEVICE_DISCONNECTED));
        FakeBeatlight other = new FakeBeatlight("WOODZ", A2, true);
        // Discovery now finds only the battery and device-information services; the manager
        // disconnects without reaching DEVICE_CONNECTED.
        other.lacks(FakeBeatlight.SERVICE);
        startConnecting(other);
        FakeBeatlight.await(() -> last() == DEVICE_DISCONNECTED);
        assertEquals(Arrays.asList(DEVICE_CONNECT_START, DEVICE_CONNECTING, DEVICE_DISCONNECTING, DEVICE_DISCONNECTED), events);
        assertFalse(manager.deviceReady);
    }

    @Test
    public void aLinkLossEndsInDeviceLost() throws InterruptedException {
        // Delivered as a disconnection with GATT status 8 through the app's callback.
        connect().linkLoss();
        FakeBeatlight.await(() -> last() == DEVICE_LOST);
        Thread.sleep(500); // time for a reconnection, which must not come
        // Real sleep and then looper time, since the BLE library waits on real-time timers;
        // DEVICE_LOST must still be the last event.
        idle(1000);
        assertEquals(DEVICE_LOST, last());
        assertEquals(DEVICE_LOST, manager.connectionStatus);
        assertFalse(manager.deviceReady);
    }

    @Test
    public void writesFramesOnlyWhileReady() {
        // The initialization reads the button: connected, services found, not yet ready.
        onButton = () -> manager.sendLedColor(1, 2, 3);
        FakeBeatlight light = connect();
        onButton = () -> { };
        // After a leading 1, the color lands in bytes 3 to 5 of the eight-byte CONTROL frame: {1,
        // 0, 0, 0xff, 0x80, 1, 0, 0}.
        manager.sendLedColor(255, 128, 1);
        // Forty hex digits become 20 bytes on VER2, with ff as -1; the string also comes back
        // through onDeviceMessage, which is why last() equals it.
        manager.sendSyncData("0102030405060708090a0b0c0d0e0f10111213ff");
        manager.writeCommand("0102"); // not 20 bytes: dropped
        idle(0);
        List<byte[]> control = light.written(FakeBeatlight.CONTROL);
        List<byte[]> ver2 = light.written(FakeBeatlight.VER2);
        // One frame each: the color sent during initialization wrote nothing to CONTROL.
        assertEquals(1, control.size());
        assertArrayEquals(new byte[] {1, 0, 0, (byte) 0xff, (byte) 0x80, 1, 0, 0}, control.get(0));
        assertEquals(1, ver2.size());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, -1}, ver2.get(0));
        assertEquals("0102030405060708090a0b0c0d0e0f10111213ff", last());
    }

    @Test
    public void readDeviceInfoReportsEachValueFromItsCharacteristic() {
        FakeBeatlight light = connect();
        events.clear();
        // Battery now reads 42 instead of the default 77; the expected info carries it in its rssi
        // field.
        light.answer(FakeBeatlight.BATTERY, new byte[] {42});
        manager.readDeviceInfo();
        FakeBeatlight.await(() -> last() instanceof BeatlightInfo);
        // The extra 100 ms would let a second info event surface; exactly one is expected.
        idle(100);
        assertEquals(1, events.size());
        BeatlightInfo info = (BeatlightInfo) events.get(0);
        assertEquals(Arrays.asList("WOODZ", A1, "model", "serial", "firmware", "42"),
                Arrays.asList(info.name, info.address, info.modelName, info.serialNumber, info.firmwareRevision, info.rssi));
    }

    @Test
    public void aButtonNotificationReachesTheListener() {
        FakeBeatlight light = connect();
        events.clear();
        // The bytes 1, 1 reach the listener as button index 1 and BUTTON_PUSH.
        light.notify(FakeBeatlight.BUTTON, 1, 1);
        idle(0);
        assertEquals(Arrays.asList("1 BUTTON_PUSH"), events);
    }
}

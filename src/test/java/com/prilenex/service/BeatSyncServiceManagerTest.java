package com.prilenex.service;

import static com.prilenex.service.BeatSyncServiceManager.ConnectionStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prilenex.service.beatlight.classmodels.BeatlightInfo;
import com.prilenex.woodz.MainApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The BLE jobs of BeatSyncServiceManager, driven as the app drives them, against a FakeBeatlight. */
@RunWith(RobolectricTestRunner.class)
public class BeatSyncServiceManagerTest {
    final List<Object> events = new ArrayList<>();
    BeatSyncServiceManager manager;

    @Before
    public void setUp() {
        manager = MainApplication.beatSyncServiceManager;
        manager.listener = new BeatSyncServiceInterface() {
            public void onSyncPlayerStatusChanged(BeatSyncServiceManager.SyncPlayerStatus status) { events.add(status); }
            public void onDeviceMessage(String message) { events.add(message); }
            public void onErrorStatusChanged(BeatSyncServiceManager.ErrorStatus errorStatus) { events.add(errorStatus); }
            public void onBeatlightInfoChanged(BeatlightInfo info) { events.add(info); }
            public void onButtonStatusChanged(int index, BeatSyncServiceManager.ButtonStatus value) { events.add(index + " " + value); }
            public void onConnectionStatusChanged(BeatSyncServiceManager.ConnectionStatus status) { events.add(status); }
        };
        FakeBeatlight.radios(true, true, true);
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Scans for the light by its address, then connects to it as the device dialog does. */
    void connect(FakeBeatlight light) {
        manager.startScanByAddress(light.device.getAddress());
        light.advertise();
        idle(200);
        events.clear();
        manager.pendingStatus = DEVICE_CONNECT_START;
        manager.handleStatus(DEVICE_CONNECT_START);
        FakeBeatlight.await(() -> manager.deviceReady);
    }

    @Test
    public void connectsToTheScannedDeviceAndDisconnects() {
        FakeBeatlight light = new FakeBeatlight("WOODZ", "AA:BB:CC:DD:EE:01", true);
        connect(light);
        assertEquals(Arrays.asList(DEVICE_CONNECT_START, DEVICE_CONNECTING, "0 BUTTON_RELEASE", DEVICE_CONNECTED), events);
        assertEquals(light.device, manager.connectTarget.device);
        assertTrue(manager.controlManager.hasMappingCharacteristics && manager.controlManager.hasVer2Characteristics
                && manager.controlManager.hasBatteryCharacteristic && manager.controlManager.hasDeviceInfoCharacteristics);

        events.clear();
        manager.pendingStatus = IDLE; // as the dialog's disconnectDevice does
        manager.handleStatus(DEVICE_DISCONNECT_START);
        FakeBeatlight.await(() -> !events.isEmpty() && events.get(events.size() - 1) == DEVICE_DISCONNECTED);
        assertEquals(Arrays.asList(DEVICE_DISCONNECT_START, DEVICE_DISCONNECTING, IDLE, DEVICE_DISCONNECTED, DEVICE_DISCONNECTED), events);
    }
}

/*
 * Tests DeviceConnectionDialog in each status it opens with, checking which listener callback
 * fires and what the shared BeatSyncServiceManager and BLE scanner are left doing. setUp adds a
 * DeviceInfo for a FakeBeatlight at the front of the app-wide device list and selects it; a test
 * then makes the light advertise so a running scan finds it and the service connects. The helpers
 * build on each other: found leads to confirming, which leads to registering, while connected
 * takes the connector route. await sleeps in real time and also advances the looper, so both the
 * BLE work and delayed main-thread tasks move on.
 */
package com.prilenex.woodz.beatlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.FakeBeatlight;
import com.prilenex.service.beatlight.manager.BeatlightControlManager;
import com.prilenex.service.beatlight.manager.BeatlightScannerManager;
import com.prilenex.woodz.MainApplication;
import com.prilenex.woodz.classmodels.DataManagement;
import com.prilenex.woodz.classmodels.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The flows of the device dialog, driven by its buttons and by the service's reports about a FakeBeatlight. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionDialogTest {
    /**
     * Compared with the pixel at (20, 20) of the dialog's device image.
     */
    static final int GREY = 0xFF9E9E9E, PURPLE = 0xFF8E24AA; // new_device.png, device_icon.png
    final List<String> calls = new ArrayList<>();
    /**
     * The DeviceInfo passed with the most recent callback.
     */
    DeviceInfo result;
    Activity activity;
    DataManagement data;
    BeatSyncServiceManager manager;
    DeviceInfo light = new DeviceInfo("Desk", "WOODZ");
    FakeBeatlight fake;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set on the host activity before any dialog is built from it.
        activity.setTheme(com.prilenex.woodz.R.style.AppTheme);
        data = MainApplication.dataManagement;
        manager = MainApplication.beatSyncServiceManager;
        light.setAddress("AA:BB:CC:DD:EE:01");
        // Put at index 0, so the light is the first device the selector pages through.
        data.deviceList.add(0, light);
        data.selectedDevice = light;
        // Network, Bluetooth and location all on.
        FakeBeatlight.radios(true, true, true);
        // Advertises the service UUID at the selected device's address.
        fake = new FakeBeatlight("WOODZ", light.getAddress(), true);
        idle();
    }

    /** The scanner and BLE managers are process-wide: the next test's app makes new ones. */
    @After
    public void tearDown() {
        BeatlightScannerManager.instance = null;
        BeatlightControlManager.instance = null;
    }

    DeviceConnectionDialog open(String status) {
        // The listener records each callback's name and keeps its device; showing and then idling
        // runs the work the dialog posts for its first status.
        DeviceConnectionDialog d = new DeviceConnectionDialog(activity, status, data);
        d.listener = new DeviceConnectionDialog.DeviceConnectionDialogListener() {
            public void onDeviceDeleted(DeviceInfo i) { record("deleted", i); }
            public void onDeviceEdited(DeviceInfo i) { record("edited", i); }
            public void onDeviceRegistered(DeviceInfo i) { record("registered", i); }
            public void onDeviceConnected(DeviceInfo i) { record("connected", i); }
            public void onCancel() { calls.add("cancel"); }
        };
        d.show();
        idle();
        return d;
    }

    void record(String what, DeviceInfo i) { calls.add(what); result = i; }

    /**
     * Runs only tasks already due; the clock does not move.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper with real time until the condition holds, for up to seconds. */
    static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        // At most seconds × 100 rounds of 10 ms; if the condition never holds, the assertTrue
        // after the loop fails.
        for (int i = 0; i < seconds * 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }

    static int pixel(ImageView view) {
        // 0 while the drawable is not yet a bitmap, so await can poll until the image has loaded.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(20, 20) : 0;
    }

    boolean scanning() {
        // True while the shadow LE scanner holds any scan callback.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** Searches, finds and connects the light: the confirm step, before its colour. */
    DeviceConnectionDialog found() throws InterruptedException {
        DeviceConnectionDialog d = open("DM_STATUS_SEARCH");
        // Search mode scans by the model name.
        assertEquals(Arrays.asList("WOODZ"), BeatSyncServiceManager.scanFilters);
        fake.advertise();
        // An animation on imageConnecting marks the connecting step, and it must be running.
        await(5, () -> d.imageConnecting.getBackground() instanceof AnimationDrawable);
        assertTrue(((AnimationDrawable) d.imageConnecting.getBackground()).isRunning());
        await(5, () -> manager.deviceReady);
        return d;
    }

    /** Waits out the 2 s before the colour. */
    DeviceConnectionDialog confirming() throws InterruptedException {
        DeviceConnectionDialog d = found();
        // The confirm layout stays hidden until the 2 s have passed.
        assertEquals(View.INVISIBLE, d.layoutConfirm.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, d.layoutConfirm.getVisibility());
        // The first frame on the CONTROL characteristic carries the colour's red, green and blue
        // in bytes 3 to 5, masked to 0–255 before use.
        byte[] frame = fake.written(FakeBeatlight.CONTROL).get(0);
        int colour = Color.rgb(frame[3] & 0xFF, frame[4] & 0xFF, frame[5] & 0xFF);
        assertEquals(colour, ((ColorDrawable) d.imageStatusBar.getBackground()).getColor());
        return d;
    }

    DeviceConnectionDialog registering() throws InterruptedException {
        DeviceConnectionDialog d = confirming();
        // A BUTTON notification of 1, 1 confirms the light and moves the dialog on to
        // registration.
        fake.notify(FakeBeatlight.BUTTON, 1, 1);
        idle();
        assertEquals(View.VISIBLE, d.layoutRegister.getVisibility());
        return d;
    }

    /** Connects the light through the connector and marks it connected, as the app does. */
    DeviceConnectionDialog connected() throws InterruptedException {
        // Connector mode scans by the selected device's address rather than by name.
        DeviceConnectionDialog d = open("DM_STATUS_CONNECTOR");
        assertEquals(Arrays.asList(light.getAddress()), BeatSyncServiceManager.scanAddresses);
        fake.advertise();
        await(5, () -> calls.contains("connected"));
        // Marks the device connected, which the delete tests below rely on.
        data.setConnectedDeviceAddress(result.getAddress());
        // Cleared so later checks see only the callbacks that follow.
        calls.clear();
        return d;
    }

    @Test
    public void selectorPagesAndButtons() throws Exception {
        DeviceConnectionDialog connector = open("DM_STATUS_SELECTOR");
        // Two pages and two indicator dots; the first page is the light.
        assertEquals(2, connector.pagerDevices.getAdapter().getCount());
        assertEquals(2, connector.indicator.getChildCount());
        // On the first page, the right button opens the device info and starts a scan by that
        // device's address.
        connector.buttonRight.performClick();
        assertEquals(View.VISIBLE, connector.layoutDeviceInfo.getVisibility());
        assertEquals(Arrays.asList(light.getAddress()), BeatSyncServiceManager.scanAddresses);

        DeviceConnectionDialog d = open("DM_STATUS_SELECTOR");
        d.imageArrowRight.performClick();
        assertEquals(1, d.pagerDevices.getCurrentItem());
        // Page 1 shows the grey image and page 0 the purple one.
        await(5, () -> pixel(d.imageDevice) == GREY);
        d.imageArrowLeft.performClick();
        assertEquals(0, d.pagerDevices.getCurrentItem());
        await(5, () -> pixel(d.imageDevice) == PURPLE);
        d.imageArrowRight.performClick();
        // On page 1 the right button starts a name search instead.
        d.buttonRight.performClick();
        assertEquals(View.VISIBLE, d.layoutSearching.getVisibility());
        assertEquals(Arrays.asList("WOODZ"), BeatSyncServiceManager.scanFilters);

        DeviceConnectionDialog last = open("DM_STATUS_SELECTOR");
        last.buttonLeft.performClick();
        assertEquals(Arrays.asList("cancel"), calls);
        assertFalse(last.isShowing());
    }

    @Test
    public void searchConfirmRegister() throws Exception {
        DeviceConnectionDialog d = registering();
        d.editName.setText("Kitchen");
        d.buttonRight.performClick();
        assertEquals(Arrays.asList("registered"), calls);
        assertEquals("Kitchen", result.getName());
        assertEquals("WOODZ", result.getModelName());
        assertEquals(light.getAddress(), result.getAddress());
        assertFalse(d.isShowing());
    }

    @Test
    public void blankRegistrationNameBecomesTheAddress() throws Exception {
        registering().buttonRight.performClick();
        assertEquals(light.getAddress(), result.getName());
    }

    @Test
    public void countdownEndDisconnectsAndSearchesAgain() throws Exception {
        DeviceConnectionDialog d = confirming();
        // After the first tick the counter reads 9 while the label still shows 10 s.
        await(1, () -> d.countdownSeconds == 9); // the first tick
        idle();
        assertEquals("Time left 10s", d.textCountdown.getText().toString());
        // When the countdown runs out, the dialog disconnects, scans again and shows the search
        // screen without calling the listener.
        await(15, () -> d.layoutSearching.getVisibility() == View.VISIBLE);
        assertFalse(manager.deviceReady);
        assertTrue(scanning());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void confirmCancelBeforeTheColourSearchesAgain() throws Exception {
        DeviceConnectionDialog d = found();
        d.buttonLeft.performClick();
        await(5, () -> d.layoutSearching.getVisibility() == View.VISIBLE);
        // The 2 s before the colour pass with no effect: the confirm layout stays hidden and
        // nothing is written to CONTROL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, d.layoutSearching.getVisibility());
        assertEquals(View.INVISIBLE, d.layoutConfirm.getVisibility());
        assertTrue(fake.written(FakeBeatlight.CONTROL).isEmpty());
    }

    @Test
    public void registerCancelReportsAfterTheDisconnect() throws Exception {
        DeviceConnectionDialog d = registering();
        // The dialog closes at once, but cancel is reported only once the disconnect has finished.
        d.buttonLeft.performClick(); // hidden on this screen
        assertFalse(d.isShowing());
        assertTrue(calls.isEmpty());
        await(5, () -> calls.contains("cancel"));
        assertFalse(manager.deviceReady);
    }

    @Test
    public void searchCancelStopsTheScan() {
        DeviceConnectionDialog d = open("DM_STATUS_SEARCH");
        assertTrue(scanning());
        d.buttonLeft.performClick();
        assertFalse(scanning());
        assertEquals(Arrays.asList("cancel"), calls);
        assertFalse(d.isShowing());
        // Cancelling the search also clears the service's listener.
        assertNull(manager.listener);
    }

    @Test
    public void connectorConnects() throws Exception {
        DeviceConnectionDialog d = connected();
        assertEquals(light.getAddress(), result.getAddress());
        assertTrue(manager.deviceReady);
        assertFalse(d.isShowing());
    }

    @Test
    public void editorReportsTypedName() {
        DeviceConnectionDialog d = open("DM_STATUS_EDITOR");
        // The editor opens with the selected device's current name.
        assertEquals("Desk", d.editName.getText().toString());
        d.editName.setText("Shelf");
        d.buttonRight.performClick();
        assertEquals(Arrays.asList("edited"), calls);
        assertEquals("Shelf", result.getName());
        assertFalse(d.isShowing());
    }

    @Test
    public void deleteDisconnectsTheConnectedDevice() throws Exception {
        connected();
        DeviceConnectionDialog d = open("DM_STATUS_DELETE");
        d.buttonRight.performClick();
        assertEquals(Arrays.asList("deleted"), calls);
        assertEquals(light.getAddress(), result.getAddress());
        assertFalse(d.isShowing());
        // The disconnect finishes later, so deviceReady is polled.
        await(5, () -> !manager.deviceReady);
    }

    @Test
    public void deleteCancelDisconnectsTheConnectedDevice() throws Exception {
        connected();
        // Cancelling a delete disconnects as well.
        open("DM_STATUS_DELETE").buttonLeft.performClick();
        assertEquals(Arrays.asList("cancel"), calls);
        await(5, () -> !manager.deviceReady);
    }
}

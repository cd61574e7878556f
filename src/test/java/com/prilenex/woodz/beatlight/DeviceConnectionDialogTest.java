package com.prilenex.woodz.beatlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.woodz.MainApplication;
import com.prilenex.woodz.classmodels.DataManagement;
import com.prilenex.woodz.classmodels.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionDialogTest {
    static final int GREY = 0xFF9E9E9E, PURPLE = 0xFF8E24AA; // new_device.png, device_icon.png
    final List<String> calls = new ArrayList<>();
    DeviceInfo result;
    Activity activity;
    DataManagement data;
    DeviceInfo light = new DeviceInfo("Desk", "WOODZ");

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(com.prilenex.woodz.R.style.AppTheme);
        data = MainApplication.dataManagement;
        light.setAddress("AA:BB:CC:DD:EE:01");
        data.deviceList.add(0, light);
        data.selectedDevice = light;
    }

    DeviceConnectionDialog open(String status) {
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

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until the condition holds, for up to 5 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
        assertTrue(condition.getAsBoolean());
    }

    static int pixel(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(20, 20) : 0;
    }

    @Test
    public void selectorPagesAndButtons() throws Exception {
        DeviceConnectionDialog connector = open("DM_STATUS_SELECTOR");
        assertEquals(2, connector.pagerDevices.getAdapter().getCount());
        assertEquals(2, connector.indicator.getChildCount());
        connector.buttonRight.performClick();
        assertEquals(View.VISIBLE, connector.layoutDeviceInfo.getVisibility());
        assertEquals("Desk", connector.textDeviceDetail.getText().toString());
        assertEquals(Arrays.asList(light.getAddress()), BeatSyncServiceManager.scanAddresses);

        DeviceConnectionDialog d = open("DM_STATUS_SELECTOR");
        d.imageArrowRight.performClick();
        assertEquals(1, d.pagerDevices.getCurrentItem());
        await(() -> pixel(d.imageDevice) == GREY);
        d.imageArrowLeft.performClick();
        assertEquals(0, d.pagerDevices.getCurrentItem());
        await(() -> pixel(d.imageDevice) == PURPLE);
        d.imageArrowRight.performClick();
        d.buttonRight.performClick();
        assertEquals(View.VISIBLE, d.layoutSearching.getVisibility());
        assertEquals(Arrays.asList("WOODZ"), BeatSyncServiceManager.scanFilters);

        DeviceConnectionDialog last = open("DM_STATUS_SELECTOR");
        last.buttonLeft.performClick();
        assertEquals(Arrays.asList("cancel"), calls);
        assertFalse(last.isShowing());
    }

    @Test
    public void editorReportsTypedName() {
        DeviceConnectionDialog d = open("DM_STATUS_EDITOR");
        assertEquals("Desk", d.editName.getText().toString());
        d.editName.setText("Shelf");
        d.buttonRight.performClick();
        assertEquals(Arrays.asList("edited"), calls);
        assertEquals("Shelf", result.getName());
        assertFalse(d.isShowing());
    }

    @Test
    public void deleteReportsDevice() {
        DeviceConnectionDialog d = open("DM_STATUS_DELETE");
        d.buttonRight.performClick();
        assertEquals(Arrays.asList("deleted"), calls);
        assertEquals(light.getAddress(), result.getAddress());
        assertFalse(d.isShowing());
    }
}

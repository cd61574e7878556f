package com.prilenex.woodz.viewmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.prilenex.stubs.AppBackendServer;
import com.prilenex.woodz.classmodels.ApiStatus;
import com.prilenex.woodz.classmodels.DeviceInfo;
import com.prilenex.woodz.classmodels.UserDeviceListInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ApiViewModelTest {
    private final ApiViewModel api = new ApiViewModel();
    private final PausedExecutorService background = new PausedExecutorService();
    private AppBackendServer backend;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        backend = new AppBackendServer(0);
        backend.start();
        System.setProperty("woodz.api.url", backend.baseUrl());
        ApiViewModel.status.setValue(null);
        ApiViewModel.userDeviceList.setValue(null);
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("woodz.api.url");
    }

    private void settle() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DeviceInfo device(String alias, String model, String address) {
        DeviceInfo device = new DeviceInfo(alias, model);
        device.setAddress(address);
        return device;
    }

    @Test
    public void updateUserDeviceBringsTheUsersDeviceList() {
        api.updateUserDevice("u7", device("Desk lamp", "WOODZ-L1", "AA:01"));
        api.updateUserDevice("u7", device("Bed & \"bath\"", "WOODZ-L2", "AA:02"));
        settle();

        UserDeviceListInfo list = ApiViewModel.userDeviceList.getValue();
        assertEquals("u7", list.userId);
        assertEquals(2, list.deviceList.size());
        DeviceInfo second = list.deviceList.get(1);
        assertEquals("Bed & \"bath\"", second.getName());
        assertEquals("WOODZ-L2", second.getModelName());
        assertEquals("AA:02", second.getAddress());
        assertEquals("user_device_update", ApiViewModel.status.getValue().resType);
        assertNull(ApiViewModel.status.getValue().exception);
    }

    @Test
    public void updateUserDeviceErrorsPostTheRequestStatus() {
        api.updateUserDevice(null, device("Desk lamp", "WOODZ-L1", "AA:01"));  // backend answers 400
        settle();
        assertEquals("user_device_update", ApiViewModel.status.getValue().resType);

        ApiViewModel.status.setValue(null);
        backend.stop();  // nothing listens any more
        api.updateUserDevice("u7", device("Desk lamp", "WOODZ-L1", "AA:01"));
        settle();
        assertEquals("user_device_update", ApiViewModel.status.getValue().resType);
        assertTrue(ApiViewModel.status.getValue().exception.contains("ConnectException"));
        assertNull(ApiViewModel.userDeviceList.getValue());
    }

    @Test
    public void handleResponsePostsEachResTypeToItsLiveData() {
        Object[][] groups = {
            {ApiViewModel.syncPlayList, "sync_play_list"},
            {ApiViewModel.deviceFirmwareInfo, "device_firmware_info"},
            {ApiViewModel.popupMessage, "popup_message_info", "popup_message_reject"},
            {ApiViewModel.userAccountStatus, "user_account_sign_in", "user_account_sign_out", "user_account_closure"},
            {ApiViewModel.themePackage, "theme_package"},
            {ApiViewModel.themeVersion, "theme_version"},
            {ApiViewModel.themeMemberList, "theme_member_list"},
            {ApiViewModel.userInfo, "user_info"},
            {ApiViewModel.userAuth, "user_auth_update", "user_auth_info"},
            {ApiViewModel.userProfile, "user_profile_update", "user_profile_info"},
            {ApiViewModel.userDeviceList, "user_device_update", "user_device_delete", "user_device_list"},
            {ApiViewModel.userMobile, "user_mobile_update", "user_mobile_info"},
            {ApiViewModel.seatRangeInfo, "seat_range_info"},
            {ApiViewModel.userCouponList, "user_coupon_list"},
            {ApiViewModel.coupon, "coupon_register_by_serial", "coupon_register_by_code"},
            {ApiViewModel.userTicketList, "user_ticket_list"},
            {ApiViewModel.concertTicketList, "ticket_register_by_seat", "ticket_register_by_code", "ticket_delete",
                "stamp_register", "concert_ticket_list", "mapping_device_register"},
            {ApiViewModel.userSyncPlayList, "user_sync_play_list"},
            {ApiViewModel.syncPlayApproval, "sync_play_approval"},
            {ApiViewModel.concertList, "concert_list"},
            {ApiViewModel.noticeList, "notice_list"},
            {ApiViewModel.helpList, "help_list"},
            {ApiViewModel.programInfo, "program_info"},
        };
        for (Object[] group : groups) {
            MutableLiveData<?> liveData = (MutableLiveData<?>) group[0];
            for (int i = 1; i < group.length; i++) {
                String resType = (String) group[i];
                liveData.setValue(null);
                ApiStatus request = new ApiStatus();
                request.resType = "request";
                api.handleResponse(request, "{\"resType\":\"" + resType + "\",\"resContext\":{}}");
                shadowOf(Looper.getMainLooper()).idle();
                assertNotNull(resType, liveData.getValue());
                assertEquals(resType, ApiViewModel.status.getValue().resType);
            }
        }
    }

    @Test
    public void handleResponsePostsTheStatusAsItWasForNullOrUnreadableJson() {
        for (String unreadable : new String[] {null, "<html>502 Bad Gateway</html>", "{\"error\":\"busy\"}"}) {
            ApiStatus request = new ApiStatus();
            request.resType = "user_device_list";
            ApiViewModel.status.setValue(null);
            api.handleResponse(request, unreadable);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(request, ApiViewModel.status.getValue());
            assertEquals("user_device_list", request.resType);
        }
        assertNull(ApiViewModel.userDeviceList.getValue());
    }

    abstract static class Light {
    }

    static class Lamp extends Light {
        String alias = "Desk";
        int level = 3;
    }

    private Gson marshalling() {
        return new GsonBuilder().registerTypeAdapter(Light.class, api.new PropertyMarshallerAbstractTask()).create();
    }

    @Test
    public void propertyMarshallerRestoresTheClassNamedInTheJson() {
        Lamp lamp = new Lamp();
        lamp.alias = "Bed";
        String json = marshalling().toJson(lamp, Light.class);
        assertEquals(Lamp.class.getName(), new Gson().fromJson(json, com.google.gson.JsonObject.class)
                .get("CLASS_TYPE").getAsString());

        Lamp back = (Lamp) marshalling().fromJson(json, Light.class);
        assertEquals("Bed", back.alias);
        assertEquals(3, back.level);
    }

    @Test
    public void propertyMarshallerRejectsAnUnknownClass() {
        assertThrows(JsonParseException.class,
                () -> marshalling().fromJson("{\"CLASS_TYPE\":\"com.example.Gone\"}", Light.class));
    }
}

package com.prilenex.woodz.classmodels;

import java.util.ArrayList;

/**
 * A user's devices, as the backend answers user_device_update, _delete and _list.
 */
public class UserDeviceListInfo {
    public String userId;
    public ArrayList<DeviceInfo> deviceList;
}

package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a UserDeviceListInfo.
 */
public class UserDeviceListInfoObject {
    public String resType;
    public UserDeviceListInfo resContext;
}

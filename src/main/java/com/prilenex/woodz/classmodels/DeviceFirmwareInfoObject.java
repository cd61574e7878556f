package com.prilenex.woodz.classmodels;

/**
 * A backend answer: its resType and a DeviceFirmwareInfo.
 */
public class DeviceFirmwareInfoObject {
    public String resType;
    public DeviceFirmwareInfo resContext;
}

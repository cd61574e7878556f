package com.prilenex.service.beatlight.classmodels;

/**
 * What readDeviceInfo collects from a connected Beatlight.
 */
public class BeatlightInfo {
    public String name;
    public String address;
    public String rssi;
    public String firmwareRevision;
    public String modelName;
    public String serialNumber;
}

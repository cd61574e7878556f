/*
 * Holds one device's fields for both Gson and the screens. The three serialized strings start
 * empty on an object built here, while firmwareVersion and registeredTime start null and the other
 * fields keep Java defaults.
 */
package com.prilenex.woodz.classmodels;

import com.google.gson.annotations.SerializedName;

/**
 * A user's light. The backend names the model "deviceName" and the user's name for it
 * "deviceAlias".
 */
public class DeviceInfo {
    @SerializedName("deviceAlias")
    public String name = "";
    @SerializedName("deviceAddress")
    public String address = "";
    @SerializedName("deviceName")
    public String modelName = "";
    public boolean connected;
    public boolean registered;
    public int index;
    public String firmwareVersion;
    public String registeredTime;

    public DeviceInfo() {
    }

    /**
     * Leaves address empty; connected and registered start false, and index starts at 0.
     */
    public DeviceInfo(String name, String modelName) {
        this.name = name;
        this.modelName = modelName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * Reads the flag that DataManagement.setConnectedDeviceAddress sets on the selected device.
     */
    public boolean isConnected() {
        return connected;
    }
}

package com.prilenex.woodz.classmodels;

import android.content.Context;
import android.content.res.Resources;

import com.prilenex.woodz.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The app's shared data: the user's devices, the device being connected and the track being
 * played, plus the shipped settings (res/values/settings.xml) of icons and scanned names.
 */
public class DataManagement {
    /** The user's devices; the last entry is the slot for a new device. */
    public ArrayList<DeviceInfo> deviceList = new ArrayList<>();
    /** The device the player shows and the dialog connects. */
    public DeviceInfo selectedDevice = new DeviceInfo();
    public SyncPlayInfo syncPlayInfo = new SyncPlayInfo();
    public String connectedDeviceAddress;
    public final ServiceTable serviceTable = new ServiceTable();
    public final HashMap<String, String> iconUrls = new HashMap<>();
    public final HashMap<String, String> largeIconUrls = new HashMap<>();

    public DataManagement() {
        deviceList.add(new DeviceInfo());
    }

    /** Reads the icon URLs by model name and the device names of the WOODZ service. */
    public void loadSettings(Context context) {
        Resources resources = context.getResources();
        String[] models = resources.getStringArray(R.array.device_models);
        String[] icons = resources.getStringArray(R.array.device_icon_urls);
        String[] largeIcons = resources.getStringArray(R.array.device_large_icon_urls);
        for (int i = 0; i < models.length; i++) {
            iconUrls.put(models[i], icons[i]);
            largeIconUrls.put(models[i], largeIcons[i]);
        }
        serviceTable.services.put("WOODZ", new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.woodz_device_names))));
    }

    /** Null when no device is connected. */
    public void setConnectedDeviceAddress(String address) {
        connectedDeviceAddress = address;
        selectedDevice.connected = address != null;
    }

    /** The icon of a model, or "" for a model without one. Icons come in one type, 0. */
    public String getIconUrl(int type, String modelName) {
        String url = iconUrls.get(modelName);
        return url == null ? "" : url;
    }

    public String getLargeIconUrl(int type, String modelName) {
        String url = largeIconUrls.get(modelName);
        return url == null ? "" : url;
    }

    /** The device names that a search scans for, by service. */
    public static class ServiceTable {
        public final HashMap<String, ArrayList<String>> services = new HashMap<>();

        public ArrayList getServices(String serviceName) {
            ArrayList<String> names = services.get(serviceName);
            return names == null ? new ArrayList<String>() : new ArrayList<>(names);
        }
    }
}

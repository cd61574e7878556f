/*
 * Gathers one listener for device-information strings, signal strength, button events, a boolean
 * flag and four kinds of raw byte traffic, with every call naming the device it concerns.
 */
package com.prilenex.service.beatlight.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * What BeatlightControlManager forwards from the connected Beatlight.
 */
public interface BeatlightControlInterface {
    void onNameRead(BluetoothDevice device, String name);

    void onManufacturerRead(BluetoothDevice device, String name);

    void onModelRead(BluetoothDevice device, String name);

    void onHardwareRead(BluetoothDevice device, String name);

    void onFirmwareRead(BluetoothDevice device, String name);

    void onSerialRead(BluetoothDevice device, String name);

    void onSignalStrength(BluetoothDevice device, int rssiStrength);

    void onButtonEvent(BluetoothDevice device, int[] data);

    void onFlagRead(BluetoothDevice device, boolean flag);

    /**
     * Each of the four raw methods carries its kind of traffic as a separate byte array.
     */
    void onRawPacket(BluetoothDevice device, byte[] data);

    void onRawWrite(BluetoothDevice device, byte[] data);

    void onRawNotify(BluetoothDevice device, byte[] data);

    void onRawIndicate(BluetoothDevice device, byte[] data);
}

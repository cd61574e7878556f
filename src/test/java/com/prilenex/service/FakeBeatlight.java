package com.prilenex.service;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A Beatlight and the phone's radios, on Robolectric's Bluetooth shadows. It stands in for the
 * device and the radio only; the app's own code runs as it is.
 *
 * <pre>
 * FakeBeatlight.radios(true, true, true);   // network, Bluetooth, location (GPS); a change is
 *                                           // broadcast as the system does (posted: idle the looper)
 * FakeBeatlight light = new FakeBeatlight("WOODZ", "AA:BB:CC:DD:EE:01", true); // true: advertises
 *                                           // the Beatlight service UUID 8ec91001-...
 * light.advertise();                        // one advertising report to every running LE scan
 * light.device                              // the BluetoothDevice the scan reports
 * light.written(FakeBeatlight.CONTROL)      // List of byte[] written to a characteristic, in order
 * light.answer(FakeBeatlight.MODEL, "BL-2") // what reads of a characteristic return from now on
 * light.notify(FakeBeatlight.BUTTON, 1, 1)  // a notification (button 1 pushed)
 * light.linkLoss()                          // the link drops (GATT status 8, connection timeout)
 * light.gatt                                // the app's BluetoothGatt to it, once connected
 * </pre>
 *
 * A connectGatt to the device is answered on the main looper: connected, then discovery finds
 * the Beatlight service (CONTROL, MAPPING, VER2, MEMORY: write; BUTTON: read and notify), battery
 * (BATTERY 2A19: read) and device information (2A24 to 2A29: read). Reads return: BATTERY 77,
 * BUTTON {0, 0}, and each device-information string its own name: "manufacturer", "model",
 * "serial", "firmware", "hardware", "software". Disconnecting is answered at once. The main
 * looper is paused: tests run it with shadowOf(Looper.getMainLooper()).idle() or idleFor(...).
 */
public final class FakeBeatlight {
    public static final UUID SERVICE = UUID.fromString("8ec91001-f315-4f60-9fb8-838830daea50");
    public static final UUID CONTROL = UUID.fromString("8ec91002-f315-4f60-9fb8-838830daea50");
    public static final UUID MAPPING = UUID.fromString("8ec91003-f315-4f60-9fb8-838830daea50");
    public static final UUID VER2 = UUID.fromString("8ec91004-f315-4f60-9fb8-838830daea50");
    public static final UUID BUTTON = UUID.fromString("8ec91005-f315-4f60-9fb8-838830daea50");
    public static final UUID MEMORY = UUID.fromString("8ec91006-f315-4f60-9fb8-838830daea50");
    public static final UUID BATTERY = sig(0x2A19);
    public static final UUID MODEL = sig(0x2A24);
    public static final UUID SERIAL = sig(0x2A25);
    public static final UUID FIRMWARE = sig(0x2A26);
    public static final UUID HARDWARE = sig(0x2A27);
    public static final UUID SOFTWARE = sig(0x2A28);
    public static final UUID MANUFACTURER = sig(0x2A29);

    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    private final String name;
    private final boolean advertisesService;
    private final Map<UUID, Characteristic> characteristics = new LinkedHashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();

    /** Sets the network, Bluetooth and location (GPS) state, and broadcasts each change. */
    public static void radios(boolean network, boolean bluetooth, boolean location) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        if (network != (active != null && active.isConnected())) {
            shadowOf(connectivity).setActiveNetworkInfo(!network ? null : ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth != adapter.isEnabled()) {
            int state = bluetooth ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
            shadowOf(adapter).setState(state);
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, bluetooth ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON));
        }
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, location);
        shadowOf(locationManager).setLocationEnabled(location); // Robolectric broadcasts MODE_CHANGED
    }

    /** A Beatlight named name at address (upper case), advertising the service UUID or not. */
    public FakeBeatlight(String name, String address, boolean advertisesService) {
        this.name = name;
        this.advertisesService = advertisesService;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service(SERVICE, CONTROL, WRITE, MAPPING, WRITE, VER2, WRITE, BUTTON, READ | NOTIFY, MEMORY, WRITE);
        service(sig(0x180F), BATTERY, READ);
        service(sig(0x180A), MODEL, READ, SERIAL, READ, FIRMWARE, READ, HARDWARE, READ, SOFTWARE, READ, MANUFACTURER, READ);
        answer(BATTERY, new byte[] {77});
        answer(BUTTON, new byte[] {0, 0});
        String[] names = {"model", "serial", "firmware", "hardware", "software", "manufacturer"};
        for (int i = 0; i < names.length; i++) {
            answer(sig(0x2A24 + i), names[i]);
        }
        shadowOf(device).setGattConnectionInterceptor(this::answerConnection);
    }

    /** Delivers one advertising report (name, flags and, if advertised, the service UUID). */
    public void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), -50,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The frames the app wrote to a characteristic, oldest first. */
    public List<byte[]> written(UUID characteristic) {
        return characteristics.get(characteristic).written;
    }

    /** Sets what reads of a characteristic return. */
    public void answer(UUID characteristic, byte[] value) {
        characteristics.get(characteristic).answer(value);
    }

    public void answer(UUID characteristic, String value) {
        answer(characteristic, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a notification of a characteristic with these bytes. */
    public void notify(UUID characteristic, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        Characteristic target = characteristics.get(characteristic);
        target.answer(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, target, value);
    }

    /** The link drops: the app's GATT callback hears a disconnection with status 8 (timeout). */
    public void linkLoss() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Runs the main looper, 10 ms of its clock for each 10 ms of real time, until done holds (at
     * most 5 s): the BLE library waits on real-time timers, e.g. 300 ms before service discovery.
     */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            main.idleFor(Duration.ofMillis(10));
        }
    }

    private void answerConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        shadow.allowCharacteristicNotification(characteristics.get(BUTTON));
        shadow.setGattCallback(new Posted(shadow.getGattCallback()));
        shadow.notifyConnection(device.getAddress());
    }

    private byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01); // flags: LE general discoverable, no BR/EDR
        out.write(0x06);
        if (advertisesService) {
            out.write(17);
            out.write(0x07); // complete list of 128-bit service UUIDs, little endian
            ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            uuid.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
            out.write(uuid.array(), 0, 16);
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09); // complete local name
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    private void service(UUID uuid, Object... characteristicsAndProperties) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristicsAndProperties.length; i += 2) {
            Characteristic characteristic = new Characteristic((UUID) characteristicsAndProperties[i], (Integer) characteristicsAndProperties[i + 1]);
            if ((characteristic.getProperties() & NOTIFY) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(sig(0x2902),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
            characteristics.put(characteristic.getUuid(), characteristic);
        }
        services.add(service);
    }

    private static UUID sig(int number) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805f9b34fb", number));
    }

    /**
     * Hands each GATT callback to the app on the main looper, as BluetoothGatt does with the
     * handler the app gave connectGatt (Robolectric's BluetoothGatt calls back at once).
     */
    private static final class Posted extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final Handler main = new Handler(Looper.getMainLooper());

        Posted(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { main.post(() -> app.onConnectionStateChange(g, status, state)); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { main.post(() -> app.onServicesDiscovered(g, status)); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) { main.post(() -> app.onCharacteristicRead(g, c, v, status)); }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { main.post(() -> app.onCharacteristicWrite(g, c, status)); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { main.post(() -> app.onCharacteristicChanged(g, c, v)); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] v) { main.post(() -> app.onDescriptorRead(g, d, status, v)); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { main.post(() -> app.onDescriptorWrite(g, d, status)); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { main.post(() -> app.onMtuChanged(g, mtu, status)); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) { main.post(() -> app.onReadRemoteRssi(g, rssi, status)); }
        @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) { main.post(() -> app.onPhyUpdate(g, tx, rx, status)); }
        @Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int status) { main.post(() -> app.onPhyRead(g, tx, rx, status)); }
        @Override public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) { main.post(() -> app.onConnectionUpdated(g, interval, latency, timeout, status)); }
    }

    /** Records what the app writes: Robolectric's BluetoothGatt hands each write to setValue. */
    private static final class Characteristic extends BluetoothGattCharacteristic {
        final List<byte[]> written = new ArrayList<>();

        Characteristic(UUID uuid, int properties) {
            super(uuid, properties, 0);
        }

        @Override
        public boolean setValue(byte[] value) {
            written.add(value);
            return super.setValue(value);
        }

        void answer(byte[] value) {
            super.setValue(value);
        }
    }
}

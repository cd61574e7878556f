/*
 * A Beatlight and the phone's radios, on Robolectric's Bluetooth shadows. It stands in for the
 * device and the radio only; the app's own code runs as it is.
 *
 * <pre>
 * FakeBeatlight.radios(true, true, true);   // network, Bluetooth, location (GPS); a change is
 *                                           // broadcast as the system does (posted: idle the looper)
 * FakeBeatlight light = new FakeBeatlight("WOODZ", "AA:BB:CC:DD:EE:01", true); // true: advertises
 *                                           // the Beatlight service UUID 8ec91001-...
 * light.advertise();                        // one advertising report to every running LE scan
 * light.advertisingData()                   // its bytes: flags, service UUID (if advertised), name
 * light.device                              // the BluetoothDevice the scan reports
 * light.written(FakeBeatlight.CONTROL)      // List of byte[] written to a characteristic, in order
 * light.answer(FakeBeatlight.MODEL, "BL-2") // what reads of a characteristic return from now on
 * light.notify(FakeBeatlight.BUTTON, 1, 1)  // a notification (button 1 pushed)
 * light.linkLoss()                          // the link drops (GATT status 8, connection timeout)
 * light.lacks(FakeBeatlight.SERVICE)        // discovery no longer finds that service
 * light.gatt                                // the app's BluetoothGatt to it, once connected
 * FakeBeatlight.await(() -> condition)      // runs the main looper until condition holds (max 5 s)
 * </pre>
 *
 * A connectGatt to the device is answered on the main looper: connected, then discovery finds
 * the Beatlight service (CONTROL, MAPPING, VER2, MEMORY: write; BUTTON: read and notify), battery
 * (BATTERY 2A19: read) and device information (2A24 to 2A29: read). Reads return: BATTERY 77,
 * BUTTON {0, 0}, and each device-information string its own name: "manufacturer", "model",
 * "serial", "firmware", "hardware", "software". Disconnecting is answered too. The main looper
 * is paused: run it with shadowOf(Looper.getMainLooper()).idle(), idleFor(...) or await(...).
 * The app's BeatlightControlManager.instance and BeatlightScannerManager.instance outlive a
 * test's application: null them after each test.
 */
package com.prilenex.service;

import static android.bluetooth.BluetoothAdapter.STATE_OFF;
import static android.bluetooth.BluetoothAdapter.STATE_ON;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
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
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class FakeBeatlight {
    public static final UUID SERVICE = beat(1), CONTROL = beat(2), MAPPING = beat(3), VER2 = beat(4),
            BUTTON = beat(5), MEMORY = beat(6);
    public static final UUID BATTERY = sig(0x2A19), MODEL = sig(0x2A24), SERIAL = sig(0x2A25),
            FIRMWARE = sig(0x2A26), HARDWARE = sig(0x2A27), SOFTWARE = sig(0x2A28), MANUFACTURER = sig(0x2A29);

    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    private final String name;
    private final boolean advertisesService;
    private final Map<UUID, Characteristic> characteristics = new HashMap<>();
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
            shadowOf(adapter).setState(bluetooth ? STATE_ON : STATE_OFF);
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, bluetooth ? STATE_ON : STATE_OFF)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, bluetooth ? STATE_OFF : STATE_ON));
        }
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, location);
        shadowOf(locations).setLocationEnabled(location); // Robolectric broadcasts MODE_CHANGED
    }

    /** A Beatlight named name at address (upper case), advertising the service UUID or not. */
    public FakeBeatlight(String name, String address, boolean advertisesService) {
        this.name = name;
        this.advertisesService = advertisesService;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        int write = PROPERTY_WRITE, read = PROPERTY_READ;
        service(SERVICE, CONTROL, write, MAPPING, write, VER2, write, BUTTON, read | PROPERTY_NOTIFY, MEMORY, write);
        service(sig(0x180F), BATTERY, read);
        service(sig(0x180A), MODEL, read, SERIAL, read, FIRMWARE, read, HARDWARE, read, SOFTWARE, read, MANUFACTURER, read);
        answer(BATTERY, new byte[] {77});
        answer(BUTTON, new byte[] {0, 0});
        String[] names = {"model", "serial", "firmware", "hardware", "software", "manufacturer"};
        for (int i = 0; i < names.length; i++) {
            answer(sig(0x2A24 + i), names[i]);
        }
        shadowOf(device).setGattConnectionInterceptor(this::answerConnection);
    }

    /** Delivers one advertising report, at -50 dBm, to every running LE scan. */
    public void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), -50, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The advertising data: flags, the complete 128-bit service UUID list if advertised, the name. */
    public byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        if (advertisesService) {
            out.write(17);
            out.write(0x07);
            out.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).array());
        }
        byte[] nameBytes = name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.writeBytes(nameBytes);
        return out.toByteArray();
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
        answer(characteristic, value.getBytes());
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

    public void lacks(UUID service) {
        services.removeIf(found -> found.getUuid().equals(service));
    }

    /**
     * Runs the main looper, 10 ms of its clock for each 10 ms of real time, until done holds (at
     * most 5 s): the BLE library waits on real-time timers, e.g. 300 ms before service discovery.
     */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private void answerConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        services.forEach(shadow::addDiscoverableService);
        shadow.allowCharacteristicNotification(characteristics.get(BUTTON));
        shadow.setGattCallback(new Posted(shadow.getGattCallback()));
        shadow.notifyConnection(device.getAddress());
    }

    /** Adds a service of characteristics given as UUID, properties, UUID, properties, ... */
    private void service(UUID uuid, Object... characteristicsAndProperties) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristicsAndProperties.length; i += 2) {
            Characteristic characteristic = new Characteristic((UUID) characteristicsAndProperties[i], (Integer) characteristicsAndProperties[i + 1]);
            if ((characteristic.getProperties() & PROPERTY_NOTIFY) != 0) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(sig(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
            characteristics.put(characteristic.getUuid(), characteristic);
        }
        services.add(service);
    }

    private static UUID beat(int number) {
        return UUID.fromString("8ec9100" + number + "-f315-4f60-9fb8-838830daea50");
    }

    private static UUID sig(int number) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805f9b34fb", number));
    }

    /**
     * Hands the GATT callbacks that the app's requests need to the app on the main looper, as
     * BluetoothGatt does with the handler given to connectGatt (Robolectric's calls back at once).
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
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { main.post(() -> app.onDescriptorWrite(g, d, status)); }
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

/*
 * Drives one Bluetooth LE light device through the Nordic BLE library and passes what it learns to
 * a shared BeatSyncServiceManager. On each connection, BeatlightManagerGattCallback finds the
 * services in isRequiredServiceSupported(), storing characteristic handles and has* flags in
 * fields of the outer manager. initialize() then reads the characteristics and enables
 * notifications only for the groups whose flag is set. The anonymous data callbacks and the
 * ConnectionObserver methods forward values and connection states to syncServiceManager, which
 * must be set before the first callback runs. Two static helpers convert between byte arrays and
 * hex text.
 */
package com.prilenex.service.beatlight.manager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ContextWrapper;

import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.beatlight.callback.BatteryLevelDataCallback;
import com.prilenex.service.beatlight.callback.BeatlightButtonDataCallback;
import com.prilenex.service.beatlight.callback.BeatlightMappingDataCallback;
import com.prilenex.service.beatlight.callback.BeatlightMemoryDataCallback;
import com.prilenex.service.beatlight.callback.BeatlightVer2DataCallback;
import com.prilenex.service.beatlight.callback.FirmwareRevisionDataCallback;
import com.prilenex.service.beatlight.callback.HardwareRevisionDataCallback;
import com.prilenex.service.beatlight.callback.ManufactureNameDataCallback;
import com.prilenex.service.beatlight.callback.ModelNameDataCallback;
import com.prilenex.service.beatlight.callback.SerialNumberDataCallback;
import com.prilenex.service.beatlight.callback.SoftwareRevisionDataCallback;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.ReadRequest;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.livedata.ObservableBleManager;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

public class BeatlightControlManager extends ObservableBleManager implements ConnectionObserver {
    /**
     * Static handle to the most recently constructed manager; each constructor call overwrites it.
     */
    public static BeatlightControlManager instance;

    /** BeatSync Service UUID. */
    public final static UUID beatlightServiceUuid = UUID.fromString("8ec91001-f315-4f60-9fb8-838830daea50");

    /**
     * The custom characteristics share the service's 128-bit base and differ only in the first
     * group: service 1001, then control 1002, mapping 1003, ver2 1004, button 1005 and memory
     * 1006.
     */
    public final static UUID controlCharacteristicUuid =
            UUID.fromString("8ec91002-f315-4f60-9fb8-838830daea50");
    public final static UUID mappingCharacteristicUuid =
            UUID.fromString("8ec91003-f315-4f60-9fb8-838830daea50");
    public final static UUID ver2CharacteristicUuid =
            UUID.fromString("8ec91004-f315-4f60-9fb8-838830daea50");
    public final static UUID buttonCharacteristicUuid =
            UUID.fromString("8ec91005-f315-4f60-9fb8-838830daea50");
    public final static UUID memoryCharacteristicUuid =
            UUID.fromString("8ec91006-f315-4f60-9fb8-838830daea50");

    /**
     * Standard Bluetooth SIG 16-bit UUIDs written on the SIG base: Battery Service 0x180F and its
     * Battery Level characteristic 0x2A19.
     */
    public final static UUID batteryServiceUuid =
            UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public final static UUID batteryLevelUuid =
            UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * Device Information service 0x180A; the characteristics below are manufacturer name 2A29,
     * model 2A24, serial 2A25, firmware 2A26, hardware 2A27 and software 2A28.
     */
    public final static UUID deviceInfoServiceUuid =
            UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public final static UUID manufactureNameUuid =
            UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    public final static UUID modelNameUuid =
            UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    public final static UUID serialNumberUuid =
            UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    public final static UUID firmwareRevisionUuid =
            UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    public final static UUID hardwareRevisionUuid =
            UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    public final static UUID softwareRevisionUuid =
            UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");

    /**
     * The DFU service uses a 16-bit SIG-base UUID, but its characteristic uses the custom 8ec9
     * base, so both must be looked up with these exact values.
     */
    public final static UUID dfuServiceUuid =
            UUID.fromString("0000FE59-0000-1000-8000-00805f9b34fb");
    public final static UUID dfuCharacteristicUuid =
            UUID.fromString("8ec90003-f315-4f60-9fb8-838830daea50");

    /**
     * Each ConnectionObserver method below acts only when this field and syncServiceManager are
     * both non-null.
     */
    public BluetoothDevice device;

    /**
     * Handles in this group are assigned in isRequiredServiceSupported() and nulled again in
     * onServicesInvalidated() and onDeviceDisconnected().
     */
    public BluetoothGattCharacteristic controlCharacteristic;
    /**
     * Set in isRequiredServiceSupported(). True only when both the control and mapping characteristics exist and advertise
     * PROPERTY_WRITE.
     */
    public boolean hasMappingCharacteristics;
    public BluetoothGattCharacteristic mappingCharacteristic;

    public BluetoothGattCharacteristic ver2Characteristic;
    /**
     * Set in isRequiredServiceSupported() only when ver2, button and memory all exist with the
     * needed properties; it gates all three reads in initialize().
     */
    public boolean hasVer2Characteristics;
    public BluetoothGattCharacteristic buttonCharacteristic;
    public BluetoothGattCharacteristic memoryCharacteristic;

    /**
     * True only when the Battery Level characteristic exists and can be read.
     */
    public boolean hasBatteryCharacteristic;
    public BluetoothGattCharacteristic batteryLevelCharacteristic;

    /**
     * True only when all six device-information characteristics exist and are readable; a single
     * missing one leaves it false.
     */
    public boolean hasDeviceInfoCharacteristics;

    public BluetoothGattCharacteristic manufactureNameCharacteristic;

    public BluetoothGattCharacteristic modelNameCharacteristic;
    public BluetoothGattCharacteristic serialNumberCharacteristic;
    public BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    public BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    public BluetoothGattCharacteristic softwareRevisionCharacteristic;

    /**
     * Set from the DFU lookup, but initialize() queues no request for it.
     */
    public boolean hasDfuCharacteristic;

    public BluetoothGattCharacteristic dfuCharacteristic;

    /**
     * Copies hasMappingCharacteristics at the end of isRequiredServiceSupported().
     * shouldClearCacheWhenDisconnected() returns its negation.
     */
    public boolean requiredServicesFound;

    /**
     * Registered as the notification handler for mappingCharacteristic in initialize(); both
     * handlers have empty bodies, so mapping notifications lead to no further calls.
     */
    public final BeatlightMappingDataCallback mappingCallback = new BeatlightMappingDataCallback() {
        @Override
        public final void onMappingChanged(final BluetoothDevice device, final boolean mapping) {
        }

        @Override
        public final void onRawDataReceived(final Data data) {
        }
    };

    /**
     * Used for both the initial read and the notifications of ver2Characteristic; all three
     * handlers have empty bodies.
     */
    public final BeatlightVer2DataCallback ver2Callback = new BeatlightVer2DataCallback() {

        @Override
        public void onControlEvent(final BluetoothDevice device, final VER2_CONTROL_VALUE control, final VER2_EFFECT_VALUE effect, final VER2_ANIMATION_VALUE animation, final VER2_CONFIG config, final VER2_FILTER filter) {
        }

        @Override
        public void onRawDataReceived(final Data data) {
        }

        @Override
        public void onInvalidDataReceived(BluetoothDevice device, Data data) {

        }
    };

    public final BeatlightButtonDataCallback buttonCallback = new BeatlightButtonDataCallback() {
        // Serves both the initial read and notifications of buttonCharacteristic.
        @Override
        public final void onButtonPressed(BluetoothDevice device, int[] buttonState) {
            // The whole array is forwarded first, so the two indexed reads below throw only after
            // forwarding if the array holds fewer than two entries.
            syncServiceManager.onButtonEvent(device, buttonState);
            int firstButton = buttonState[0];
            int secondButton = buttonState[1];
        }
    };

    /**
     * Shared by the initial read and the notifications of memoryCharacteristic; every handler has
     * an empty body.
     */
    public final BeatlightMemoryDataCallback memoryCallback = new BeatlightMemoryDataCallback() {
        @Override
        public final void onMemoryLongDataA(final BluetoothDevice device, final byte[] memoryBuffer1Data) {
        }

        @Override
        public final void onMemoryLongDataB(final BluetoothDevice device, final byte[] memoryBuffer2Data) {
        }

        @Override
        public final void onMemoryShortDataA(final BluetoothDevice device, final byte[] memoryBuffer3Data) {
        }

        @Override
        public final void onMemoryShortDataB(final BluetoothDevice device, final byte[] memoryBuffer4Data) {
        }

        @Override
        public final void onRawDataReceived(final Data data) {
        }
    };

    public final BatteryLevelDataCallback batteryLevelCallback = new BatteryLevelDataCallback() {
        // Receives the single battery read queued in initialize(); no battery notifications are
        // enabled here.
        @Override
        public final void onBatteryLevelChanged(final BluetoothDevice device, final int batteryLevel) {
            // The battery level is passed through onSignalStrength as it stands, with no scaling.
            syncServiceManager.onSignalStrength(device, batteryLevel);
        }

        @Override
        public final void onRawDataReceived(final Data data) {
        }
    };

    /**
     * Each device-information string is forwarded to the manager method of its own
     * characteristic: manufacturer name to onManufacturerRead, model name to onModelRead, serial
     * number to onSerialRead, hardware revision to onHardwareRead and firmware revision to
     * onFirmwareRead. Software revision, which has no method of its own, goes through
     * onManufacturerRead.
     */
    public final ManufactureNameDataCallback manufactureNameCallback = new ManufactureNameDataCallback() {
        @Override
        public final void onManufactureNameReceived(BluetoothDevice device, String manufactureName) {
            syncServiceManager.onManufacturerRead(device, manufactureName);
        }
    };

    public final ModelNameDataCallback modelNameCallback = new ModelNameDataCallback() {
        @Override
        public final void onModelNameReceived(BluetoothDevice device, String modelName) {
            syncServiceManager.onModelRead(device, modelName);
        }
    };

    public final SerialNumberDataCallback serialNumberCallback = new SerialNumberDataCallback() {
        @Override
        public final void onSerialNumberReceived(BluetoothDevice device, String serialNumber) {
            syncServiceManager.onSerialRead(device, serialNumber);
        }
    };

    public final HardwareRevisionDataCallback hardwareRevisionCallback = new HardwareRevisionDataCallback() {
        @Override
        public final void onHardwareRevisionReceived(BluetoothDevice device, String hardwareRevision) {
            syncServiceManager.onHardwareRead(device, hardwareRevision);
        }
    };

    public final FirmwareRevisionDataCallback firmwareRevisionCallback = new FirmwareRevisionDataCallback() {
        @Override
        public final void onFirmwareRevisionReceived(BluetoothDevice device, String firmwareRevision) {
            syncServiceManager.onFirmwareRead(device, firmwareRevision);
        }
    };

    public final SoftwareRevisionDataCallback softwareRevisionCallback = new SoftwareRevisionDataCallback() {
        @Override
        public final void onSoftwareRevisionReceived(BluetoothDevice device, String softwareRevision) {
            syncServiceManager.onManufacturerRead(device, softwareRevision);
        }
    };

    /**
     * Every forwarding callback dereferences this without a null check, so it must be assigned
     * before reads or notifications complete.
     */
    public BeatSyncServiceManager syncServiceManager = null;

    /**
     * Constructor of the Manager.
     */
    public BeatlightControlManager(final ContextWrapper context) {
        // The base manager receives the context; the static instance and the observer are set only
        // after it returns.
        super(context);
        instance = this;
        // Routes connection events to the ConnectionObserver methods of this class, which report
        // states to syncServiceManager.
        setConnectionObserver(this);
    }

    /**
     * Empty nested types that serve only as parameter types of onControlEvent in ver2Callback;
     * they carry no data.
     */
    public static class VER2_CONTROL_VALUE {
    }

    public static class VER2_ANIMATION_VALUE {
    }

    public static class VER2_EFFECT_VALUE {
    }

    public static class VER2_FILTER {
    }

    public static class VER2_CONFIG {
    }

    @Override
    public final BleManager.BleManagerGattCallback getGattCallback() {
        // Hands the library a new callback object on each call; all its state lives in the outer
        // manager's fields.
        return new BeatlightManagerGattCallback();
    }

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery,
     * receiving indication, etc.
     */
    public class BeatlightManagerGattCallback extends BleManager.BleManagerGattCallback {

        /**
         * Runs only the blocks whose flags isRequiredServiceSupported() set. Inside a block, every
         * characteristic used must be non-null, and the flags guarantee this only together with the
         * handles it assigned.
         */
        @Override
        public final void initialize() {
            // The locals only alias the outer fields; they hold the same callback objects.
            final BeatlightControlManager manager = BeatlightControlManager.this;
            BeatlightMemoryDataCallback mMemoryReadCallback = memoryCallback;
            BeatlightButtonDataCallback mButtonCallback = buttonCallback;
            BeatlightVer2DataCallback mVer2Callback = ver2Callback;

            if (hasMappingCharacteristics) {
                // Writes later queued on controlCharacteristic with writeCharacteristic() go out
                // as write-without-response.
                controlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                // The handler is set before notifications are enabled, so the first notification
                // already finds it.
                manager.setNotificationCallback(mappingCharacteristic).with(mappingCallback);
                manager.enableNotifications(mappingCharacteristic).enqueue();
            }

            // The same pattern runs on ver2, button and memory in that order: a readCharacteristic
            // with the callback attached, then the same callback set as the notification callback and
            // the notifications enabled.
            if (hasVer2Characteristics) {
                // ver2 writes are also sent without response.
                ver2Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                // The read returns the current value through the same callback before
                // notifications begin, so the handler sees the starting state.
                ReadRequest ver2Request = manager.readCharacteristic(ver2Characteristic);
                ver2Request.with(mVer2Callback);
                ver2Request.enqueue();

                manager.setNotificationCallback(ver2Characteristic).with(mVer2Callback);
                manager.enableNotifications(ver2Characteristic).enqueue();

                // The button and memory handles are not null-checked here; hasVer2Characteristics
                // is true only when both were found.
                ReadRequest buttonRequest = manager.readCharacteristic(buttonCharacteristic);
                buttonRequest.with(mButtonCallback);
                buttonRequest.enqueue();

                manager.setNotificationCallback(buttonCharacteristic).with(mButtonCallback);
                manager.enableNotifications(buttonCharacteristic).enqueue();

                ReadRequest memoryRequest = manager.readCharacteristic(memoryCharacteristic);
                memoryRequest.with(mMemoryReadCallback);
                memoryRequest.enqueue();
                manager.setNotificationCallback(memoryCharacteristic).with(mMemoryReadCallback);
                manager.enableNotifications(memoryCharacteristic).enqueue();
            }

            if (hasBatteryCharacteristic) {
                // Read once per connection; later battery changes reach no handler from this code.
                ReadRequest batteryRequest = manager.readCharacteristic(batteryLevelCharacteristic);
                batteryRequest.with(batteryLevelCallback);
                batteryRequest.enqueue();
            }

            if (hasDeviceInfoCharacteristics) {
                // Six reads queued in a fixed order; the library runs them one after another, each
                // result going to the callback attached here.
                ReadRequest manufactureNameRequest = manager.readCharacteristic(manufactureNameCharacteristic);
                manufactureNameRequest.with(manufactureNameCallback);
                manufactureNameRequest.enqueue();
                ReadRequest modelNameRequest = manager.readCharacteristic(modelNameCharacteristic);
                modelNameRequest.with(modelNameCallback);
                modelNameRequest.enqueue();
                ReadRequest serialNumberRequest = manager.readCharacteristic(serialNumberCharacteristic);
                serialNumberRequest.with(serialNumberCallback);
                serialNumberRequest.enqueue();
                ReadRequest hardwareRevisionRequest = manager.readCharacteristic(hardwareRevisionCharacteristic);
                hardwareRevisionRequest.with(hardwareRevisionCallback);
                hardwareRevisionRequest.enqueue();
                ReadRequest firmwareRevisionRequest = manager.readCharacteristic(firmwareRevisionCharacteristic);
                firmwareRevisionRequest.with(firmwareRevisionCallback);
                firmwareRevisionRequest.enqueue();
                ReadRequest softwareRevisionRequest = manager.readCharacteristic(softwareRevisionCharacteristic);
                softwareRevisionRequest.with(softwareRevisionCallback);
                softwareRevisionRequest.enqueue();
            }

        }

        /**
         * Looks up each service and derives the has* flags. Every flag starts false, so a service
         * that this device lacks leaves no flag set from an earlier device.
         */
        @Override
        public final boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // A chained assignment that clears all five flags at once before any lookup.
            hasMappingCharacteristics = hasVer2Characteristics = hasBatteryCharacteristic = hasDeviceInfoCharacteristics = hasDfuCharacteristic = false;
            final BluetoothGattService beatlightService = gatt.getService(beatlightServiceUuid);
            // When the service is missing, the five handles keep their previous values, but
            // hasMappingCharacteristics and hasVer2Characteristics stay false, so initialize()
            // does not use them.
            if (beatlightService != null) {
                controlCharacteristic = beatlightService.getCharacteristic(controlCharacteristicUuid);
                mappingCharacteristic = beatlightService.getCharacteristic(mappingCharacteristicUuid);
                ver2Characteristic = beatlightService.getCharacteristic(ver2CharacteristicUuid);
                buttonCharacteristic = beatlightService.getCharacteristic(buttonCharacteristicUuid);
                memoryCharacteristic = beatlightService.getCharacteristic(memoryCharacteristicUuid);

                // A null handle passes this property test; it is ruled out only by the explicit
                // null check in the flag below. Example: a control characteristic with only
                // PROPERTY_WRITE_NO_RESPONSE (0x04) gives 0x04 & 0x08 = 0, so hasWrite1 is false.
                final boolean hasWrite1 = controlCharacteristic == null || (controlCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                final boolean hasWrite2 = mappingCharacteristic == null || (mappingCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;

                final boolean hasWriteV2_1 = ver2Characteristic == null || (ver2Characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                final boolean hasReadV2_2 = buttonCharacteristic == null || (buttonCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
                final boolean hasWriteV2_3 = memoryCharacteristic == null || (memoryCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;

                // Both control and mapping must exist and allow PROPERTY_WRITE; this flag alone
                // decides the method's return value.
                hasMappingCharacteristics = controlCharacteristic != null && hasWrite1 && mappingCharacteristic != null && hasWrite2;
                // Button is tested for PROPERTY_READ, while ver2 and memory are tested for
                // PROPERTY_WRITE; all three must be present.
                hasVer2Characteristics = ver2Characteristic != null && hasWriteV2_1 && buttonCharacteristic != null && hasReadV2_2 && memoryCharacteristic != null && hasWriteV2_3;
            }

            final BluetoothGattService batteryService = gatt.getService(batteryServiceUuid);
            if (batteryService != null) {
                batteryLevelCharacteristic = batteryService.getCharacteristic(batteryLevelUuid);

                // Same null-passes pattern; the flag below requires the handle to be non-null.
                final boolean hasRead = batteryLevelCharacteristic == null || (batteryLevelCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;

                // Example: a Battery Level characteristic with only PROPERTY_NOTIFY (0x10) gives
                // 0x10 & 0x02 = 0, so no battery read is queued.
                hasBatteryCharacteristic = batteryLevelCharacteristic != null && hasRead;
            }

            final BluetoothGattService deviceInfoService = gatt.getService(deviceInfoServiceUuid);
            if (deviceInfoService != null) {
                manufactureNameCharacteristic = deviceInfoService.getCharacteristic(manufactureNameUuid);
                modelNameCharacteristic = deviceInfoService.getCharacteristic(modelNameUuid);
                serialNumberCharacteristic = deviceInfoService.getCharacteristic(serialNumberUuid);
                softwareRevisionCharacteristic = deviceInfoService.getCharacteristic(softwareRevisionUuid);
                firmwareRevisionCharacteristic = deviceInfoService.getCharacteristic(firmwareRevisionUuid);
                hardwareRevisionCharacteristic = deviceInfoService.getCharacteristic(hardwareRevisionUuid);

                final boolean manufactureHasRead = manufactureNameCharacteristic == null || (manufactureNameCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
                final boolean modelHasRead = modelNameCharacteristic == null || (modelNameCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
                final boolean serialHasRead = serialNumberCharacteristic == null || (serialNumberCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
                final boolean hardwareRevHasRead = hardwareRevisionCharacteristic == null || (hardwareRevisionCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
                final boolean firmwareRevHasRead = firmwareRevisionCharacteristic == null || (firmwareRevisionCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
                final boolean softwareRevHasRead = softwareRevisionCharacteristic == null || (softwareRevisionCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;

                // A single missing or unreadable characteristic of the six leaves the flag false,
                // so initialize() reads none of them.
                hasDeviceInfoCharacteristics = manufactureNameCharacteristic != null && manufactureHasRead && modelNameCharacteristic != null && modelHasRead && serialNumberCharacteristic != null && serialHasRead && hardwareRevisionCharacteristic != null && hardwareRevHasRead && firmwareRevisionCharacteristic != null  && firmwareRevHasRead && softwareRevisionCharacteristic != null && softwareRevHasRead;
            }

            final BluetoothGattService dfuService = gatt.getService(dfuServiceUuid);
            if (dfuService != null) {
                dfuCharacteristic = dfuService.getCharacteristic(dfuCharacteristicUuid);
                final boolean hasWriteDfu = dfuCharacteristic == null || (dfuCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;

                // DFU presence does not affect the return value.
                hasDfuCharacteristic = dfuCharacteristic != null && hasWriteDfu;
            }

            // Return true if all required services have been found
            requiredServicesFound = hasMappingCharacteristics;
            // Only the mapping group is required; returning false makes the library treat the
            // device as not supported, whatever battery, device-info, ver2 or DFU support it has.
            return requiredServicesFound;
        }

        /**
         * Clears the characteristic handles only. The has* flags and requiredServicesFound keep
         * their values until isRequiredServiceSupported() runs again. onDeviceDisconnected() has
         * the same body.
         */
        @Override
        public final void onServicesInvalidated() {
            // Nulling the handles means no request can be built from a handle of a previous
            // connection's services.
            controlCharacteristic = null;
            mappingCharacteristic = null;

            ver2Characteristic = null;
            buttonCharacteristic = null;
            memoryCharacteristic = null;

            batteryLevelCharacteristic = null;

            manufactureNameCharacteristic = null;
            modelNameCharacteristic = null;
            serialNumberCharacteristic = null;
            hardwareRevisionCharacteristic = null;
            firmwareRevisionCharacteristic = null;
            softwareRevisionCharacteristic = null;

            dfuCharacteristic = null;
        }

        @Override
        public final void onDeviceDisconnected() {
            // Same clearing as onServicesInvalidated(), run on disconnect.
            controlCharacteristic = null;
            mappingCharacteristic = null;

            ver2Characteristic = null;
            buttonCharacteristic = null;
            memoryCharacteristic = null;

            batteryLevelCharacteristic = null;

            manufactureNameCharacteristic = null;
            modelNameCharacteristic = null;
            serialNumberCharacteristic = null;
            hardwareRevisionCharacteristic = null;
            firmwareRevisionCharacteristic = null;
            softwareRevisionCharacteristic = null;

            dfuCharacteristic = null;
        }

    }

    /** Widened so that BeatSyncServiceManager can queue reads and writes. */
    @Override
    public final ReadRequest readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Only passes through to the base implementation.
        return super.readCharacteristic(characteristic);
    }

    @Override
    public final WriteRequest writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] data) {
        // The write type set in initialize() on the characteristic applies to writes queued here.
        return super.writeCharacteristic(characteristic, data);
    }

    /**
     * An empty array returns at once; a null array throws NullPointerException on the length
     * check.
     */
    public static void bytesToHex(final byte[] bytes) {
        // 바이트 배열이 비어있으면 리턴
        if (bytes.length == 0) {
            return;
        }
        // 바이트배열길이*2만큼의 문자열버퍼 생성
        final StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        for (final byte byteValue : bytes) {
            // Masking turns the signed byte into 0..255, for example (byte)0xA5, which is -91,
            // becomes 165 and then "a5" rather than a negative value.
            int value = byteValue & 0xFF;
            String stringValue = "0" + Integer.toHexString(value);
            // Keeps the last two characters, so the value is always two digits: "0" + "f" = "0f",
            // and "0" + "a5" = "0a5" → "a5".
            stringValue = stringValue.substring(stringValue.length() - 2);
        }
    }

    /**
     * 문자열을 바이트 배열로 변환한다.
     *
     * @param hexString 변환할 16진수 캐릭터열(0-f 범위의 문자열로 구성되어 있어야 한다)
     * @return 지정된 16진수 캐릭터열과 일치하는 바이트 배열
     */
    public static byte[] hexToBytes(String hexString) {
        // 문자열이 비었거나 null 이면 널을 리턴
        if (hexString == null || hexString.length() == 0) return null;
        // Each double quote is replaced with a double quote, since the replacement text's
        // backslash only escapes the quote.
        hexString = hexString.replaceAll("\"", "\\\"");
        // Integer division drops an odd trailing character: "a5f" gives a one-byte array holding
        // only a5.
        byte[] byte_arr = new byte[hexString.length() / 2];
        // Each pair must be valid base-16 text, or parseInt throws NumberFormatException; the cast
        // wraps values over 127, so "ff" gives 255 and then -1.
        for (int i = 0; i < byte_arr.length; i++) {
            // hex의 경우 16 진수 2자리씩 읽는다
            int k = i * 2;
            // 바이트배열 i 번째에 값 설정
            byte_arr[i] = (byte) Integer.parseInt(hexString.substring(k, k + 2), 16);
        }
        // 결과 리턴
        return byte_arr;
    }

    /**
     * Returns true until isRequiredServiceSupported() has found the mapping characteristics, and
     * stays false afterwards until it finds them missing.
     */
    @Override
    public final boolean shouldClearCacheWhenDisconnected() {
        // true until the required services have been found
        return !requiredServicesFound;
    }

    /**
     * On connect the manager records the scanned device as its connect target and marks the target
     * as set.
     */
    @Override
    public final void onDeviceConnected(final BluetoothDevice device) {
        if (this.device != null && syncServiceManager != null) {
            syncServiceManager.connectTarget = syncServiceManager.scannedDevice;
            syncServiceManager.connectTargetSet = true;
        }
    }

    @Override
    public final void onDeviceDisconnecting(final BluetoothDevice device) {
        // Example: a normal disconnect reports 2 here, then 3 twice from onDeviceDisconnected()
        // with REASON_SUCCESS.
        if (this.device != null && syncServiceManager != null) {
            // Connection state codes sent from here: 2 here, 0 in onDeviceConnecting(), 1 in
            // onDeviceReady(), 3 in onDeviceDisconnected().
            syncServiceManager.onConnectionStateChanged(2);
        }
    }

    @Override
    public final void onDeviceConnecting(final BluetoothDevice device) {
        // State 0 is reported when a connection attempt starts.
        if (this.device != null && syncServiceManager != null) {
            syncServiceManager.onConnectionStateChanged(0);
        }
    }

    @Override
    public final void onDeviceReady(final BluetoothDevice device) {
        // State 1 is reported once the library marks the device ready, after initialize() has
        // queued its requests.
        if (this.device != null && syncServiceManager != null) {
            syncServiceManager.onConnectionStateChanged(1);
        }
    }

    @Override
    public final void onDeviceDisconnected(final BluetoothDevice device, final int reason) {
        if (this.device != null && syncServiceManager != null) {
            // State 3 is always reported first. Reasons REASON_UNKNOWN to REASON_TERMINATE_PEER_USER
            // then report state 3 a second time; link loss and timeout report the device lost;
            // REASON_NOT_SUPPORTED resets the connect target; any other reason sends only the
            // first report.
            syncServiceManager.onConnectionStateChanged(3);
            // Every case ends in break, so no reason triggers two of the follow-up actions.
            switch (reason) {
                case REASON_UNKNOWN:
                case REASON_SUCCESS:
                case REASON_TERMINATE_LOCAL_HOST:
                case REASON_TERMINATE_PEER_USER:
                    syncServiceManager.onConnectionStateChanged(3);
                    break;
                case REASON_LINK_LOSS:
                    syncServiceManager.onDeviceLost();
                    break;
                case REASON_NOT_SUPPORTED:
                    syncServiceManager.resetConnectTarget();
                    break;
                case REASON_TIMEOUT:
                    syncServiceManager.onDeviceLost();
                    break;
            }
        }
    }

    @Override
    public final void onDeviceFailedToConnect(final BluetoothDevice device, final int reason) {
        // Unlike onDeviceDisconnected(), no state code is reported here; only link loss, timeout
        // and not-supported reasons reach the manager, and any other reason is ignored.
        if (this.device != null && syncServiceManager != null) {
            switch (reason) {
                case REASON_LINK_LOSS:
                    syncServiceManager.onDeviceLost();
                    break;
                case REASON_NOT_SUPPORTED:
                    syncServiceManager.resetConnectTarget();
                    break;
                case REASON_TIMEOUT:
                    syncServiceManager.onDeviceLost();
                    break;
            }
        }
    }
}

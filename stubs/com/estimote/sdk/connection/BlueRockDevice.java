package com.estimote.sdk.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

/** Stand-in for the Estimote SDK's BlueRockDevice: a Bluetooth device that BlueRock connects to. */
public class BlueRockDevice {

    public final BluetoothDevice bluetoothDevice;

    public BlueRockDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothGatt connectGatt(Context context, boolean autoConnect,
            BluetoothGattCallback callback) {
        return bluetoothDevice.connectGatt(context, autoConnect, callback);
    }
}

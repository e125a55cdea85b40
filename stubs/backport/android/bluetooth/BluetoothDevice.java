/*
 * Stand-in for the backport.android.bluetooth library's BluetoothDevice, which no registry
 * serves: only the members this project calls, each handed on to the platform's
 * android.bluetooth.BluetoothDevice.
 */
package backport.android.bluetooth;

import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class BluetoothDevice {
    public static final String ACTION_FOUND = android.bluetooth.BluetoothDevice.ACTION_FOUND;
    public static final String EXTRA_DEVICE = android.bluetooth.BluetoothDevice.EXTRA_DEVICE;
    public static final int BOND_BONDED = android.bluetooth.BluetoothDevice.BOND_BONDED;

    private final android.bluetooth.BluetoothDevice mDevice;

    BluetoothDevice(android.bluetooth.BluetoothDevice device) {
        mDevice = device;
    }

    /** The device that an ACTION_FOUND broadcast carries in EXTRA_DEVICE. */
    public static BluetoothDevice fromIntent(Intent intent) {
        return new BluetoothDevice((android.bluetooth.BluetoothDevice) intent.getParcelableExtra(EXTRA_DEVICE));
    }

    public String getName() {
        return mDevice.getName();
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public int getBondState() {
        return mDevice.getBondState();
    }

    public BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return new BluetoothSocket(mDevice.createRfcommSocketToServiceRecord(uuid));
    }
}

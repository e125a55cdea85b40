/*
 * Stand-in for the backport.android.bluetooth library's BluetoothAdapter, which no registry
 * serves: only the members this project calls, each handed on to the platform's
 * android.bluetooth.BluetoothAdapter.
 */
package backport.android.bluetooth;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class BluetoothAdapter {
    public static final String ACTION_REQUEST_ENABLE = android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE;
    public static final String ACTION_REQUEST_DISCOVERABLE = android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE;
    public static final String ACTION_DISCOVERY_FINISHED = android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED;
    public static final String EXTRA_DISCOVERABLE_DURATION = android.bluetooth.BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION;
    public static final int SCAN_MODE_CONNECTABLE_DISCOVERABLE = android.bluetooth.BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;

    private final android.bluetooth.BluetoothAdapter mAdapter;

    private BluetoothAdapter(android.bluetooth.BluetoothAdapter adapter) {
        mAdapter = adapter;
    }

    /** Returns null when the platform has no Bluetooth adapter. */
    public static BluetoothAdapter getDefaultAdapter() {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : new BluetoothAdapter(adapter);
    }

    public boolean isEnabled() {
        return mAdapter.isEnabled();
    }

    public int getScanMode() {
        return mAdapter.getScanMode();
    }

    public BluetoothDevice getRemoteDevice(String address) {
        return new BluetoothDevice(mAdapter.getRemoteDevice(address));
    }

    public Set<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> devices = new LinkedHashSet<BluetoothDevice>();
        for (android.bluetooth.BluetoothDevice device : mAdapter.getBondedDevices()) {
            devices.add(new BluetoothDevice(device));
        }
        return devices;
    }

    public boolean startDiscovery() {
        return mAdapter.startDiscovery();
    }

    public boolean isDiscovering() {
        return mAdapter.isDiscovering();
    }

    public boolean cancelDiscovery() {
        return mAdapter.cancelDiscovery();
    }

    public BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        return new BluetoothServerSocket(mAdapter.listenUsingRfcommWithServiceRecord(name, uuid));
    }
}

/*
 * Stand-in for the backport.android.bluetooth library's BluetoothServerSocket, which no registry
 * serves: only the members this project calls, each handed on to the platform's
 * android.bluetooth.BluetoothServerSocket.
 */
package backport.android.bluetooth;

import java.io.IOException;

public class BluetoothServerSocket {
    private final android.bluetooth.BluetoothServerSocket mSocket;

    BluetoothServerSocket(android.bluetooth.BluetoothServerSocket socket) {
        mSocket = socket;
    }

    public BluetoothSocket accept() throws IOException {
        return new BluetoothSocket(mSocket.accept());
    }

    public void close() throws IOException {
        mSocket.close();
    }
}

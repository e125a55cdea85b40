/*
 * Stand-in for the backport.android.bluetooth library's BluetoothSocket, which no registry
 * serves: only the members this project calls, each handed on to the platform's
 * android.bluetooth.BluetoothSocket.
 */
package backport.android.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothSocket {
    private final android.bluetooth.BluetoothSocket mSocket;

    BluetoothSocket(android.bluetooth.BluetoothSocket socket) {
        mSocket = socket;
    }

    public void connect() throws IOException {
        mSocket.connect();
    }

    public BluetoothDevice getRemoteDevice() {
        return new BluetoothDevice(mSocket.getRemoteDevice());
    }

    public InputStream getInputStream() throws IOException {
        return mSocket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }

    public void close() throws IOException {
        mSocket.close();
    }
}

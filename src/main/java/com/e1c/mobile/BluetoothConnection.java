package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class BluetoothConnection implements ConnectionManager.Connection {
    /**
     * Milliseconds a connect may take before it is abandoned; 0, until a timeout is applied, waits
     * as long as it takes. ConnectionManager applies only non-zero timeouts, so one once set stays.
     */
    private static long connectTimeout = 0;

    private String uuid = null;
    private String address = null;
    private BluetoothSocket socket = null;

    /**
     * BluetoothConnection constructor. Sets socket parameters.
     * @param uuid the UUID of the service to connect to
     * @param address the device's MAC address
     */
    public BluetoothConnection(String uuid, String address) {
        this.uuid = uuid;
        this.address = address;
    }

    /**
     * Applies ConnectionManager.connectionTimeout to the connects that follow.
     */
    static void applyConnectionTimeout() {
        connectTimeout = ConnectionManager.connectionTimeout;
    }

    /**
     * Opens an RFCOMM socket to the device.
     * @return true if socket is connected, false - if it is not.
     */
    @Override
    public boolean connect() {
        Thread watchdog = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.fromString(uuid));
            adapter.cancelDiscovery();

            if (connectTimeout > 0) {
                // Closing the socket makes a pending connect fail with an IOException.
                final BluetoothSocket pending = socket;
                final long timeout = connectTimeout;
                watchdog = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(timeout);
                            pending.close();
                        } catch (InterruptedException | IOException ignored) {
                        }
                    }
                };
                watchdog.start();
            }
            socket.connect();
            return true;
        }
        catch(IOException | IllegalArgumentException e) {
            e.printStackTrace();
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
            return false;
        }
        finally {
            if (watchdog != null) watchdog.interrupt();
        }
    }

    /**
     * Closes socket. Also closes streams.
     * @throws ConnectionException when exception appears.
     */
    @Override
    public void disconnect() throws ConnectionException {
        try {
            if(socket == null) return;
            socket.close();
            socket = null;
        }
        catch(IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Closing connection error", 6);
        }
    }

    @Override
    public InputStream getInputStream() throws ConnectionException {
        try {
            return socket.getInputStream();
        }
        catch(IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Error during getting InputStream", 3);
        }
    }

    @Override
    public OutputStream getOutputStream() throws ConnectionException {
        try {
            return socket.getOutputStream();
        }
        catch(IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Error during getting OutputStream", 3);
        }
    }
}

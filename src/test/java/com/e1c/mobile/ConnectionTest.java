/*
 * Drives ConnectionManager's static single-connection API over TCP, using loopback server sockets,
 * and over Bluetooth RFCOMM, using Robolectric's shadow adapter and socket. Each test opens with
 * openConnection, moves bytes through getOutputStream and getInputStream, and checks what the peer
 * sees after closeConnection or after a second open. An empty first argument with a host and port
 * opens TCP, while a service UUID string with a device address opens Bluetooth. The connection and
 * its timeout are static state shared by all tests, so the After method closes one and clears the
 * other.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private static final String SERIAL = "00001101-0000-1000-8000-00805F9B34FB";
    private static final String ADDRESS = "00:11:22:33:44:55";

    @After
    public void close() throws Exception {
        ConnectionManager.closeConnection();
        // setConnectionTimeout(0) leaves the timeout in force, so it is reset in place.
        ConnectionManager.connectionTimeout = 0;
        // Applying the zeroed value stops later Bluetooth connects from keeping the 200 ms limit
        // set in aConnectThatNeverAnswersGivesUpAfterTheTimeout.
        BluetoothConnection.applyConnectionTimeout();
    }

    @Test
    public void tcpBytesBothWaysThenClose() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // client this test connects.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            assertTrue(ConnectionManager.openConnection("", "127.0.0.1", server.getLocalPort(), 1));
            Socket peer = server.accept();

            ConnectionManager.getOutputStream().write("ping".getBytes());
            byte[] got = new byte[4];
            assertEquals(4, peer.getInputStream().read(got));
            assertEquals("ping", new String(got));

            peer.getOutputStream().write("pong".getBytes());
            InputStream in = ConnectionManager.getInputStream();
            assertEquals(4, in.read(got));
            assertEquals("pong", new String(got));

            ConnectionManager.closeConnection();
            // After closeConnection the peer reads -1, end of stream, and the stream fetched
            // before closing throws instead of returning data.
            assertEquals(-1, peer.getInputStream().read());
            try {
                in.read();
                fail("a closed connection's stream still reads");
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void aRefusedPortGivesFalse() throws Exception {
        int port;
        // Binding and then closing a server socket yields a port that nothing listens on for the
        // moment, so connecting to it is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertFalse(ConnectionManager.openConnection("", "127.0.0.1", port, 1));
        assertFalse(ConnectionManager.openConnection("", "127.0.0.1", port, 7));
    }

    @Test
    public void openingAgainReplacesTheOpenConnection() throws Exception {
        try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0)) {
            assertTrue(ConnectionManager.openConnection("", "127.0.0.1", first.getLocalPort(), 1));
            Socket firstPeer = first.accept();
            // The second open must close the first socket: the first peer then reads end of
            // stream, and writes reach only the second peer.
            assertTrue(ConnectionManager.openConnection("", "127.0.0.1", second.getLocalPort(), 1));
            Socket secondPeer = second.accept();

            assertEquals(-1, firstPeer.getInputStream().read());
            ConnectionManager.getOutputStream().write(7);
            assertEquals(7, secondPeer.getInputStream().read());
        }
    }

    @Test
    public void aFailedReplacementOrACloseLeavesNoConnection() throws Exception {
        int refused;
        try (ServerSocket free = new ServerSocket(0)) {
            refused = free.getLocalPort();
        }
        try (ServerSocket server = new ServerSocket(0)) {
            assertTrue(ConnectionManager.openConnection("", "127.0.0.1", server.getLocalPort(), 1));
            // A failed open still discards the connection that was open before it, so the stream
            // getters return null; accept is never called because the listen backlog completes the
            // connect.
            assertFalse(ConnectionManager.openConnection("", "127.0.0.1", refused, 1));
            assertNull(ConnectionManager.getInputStream());

            assertTrue(ConnectionManager.openConnection("", "127.0.0.1", server.getLocalPort(), 1));
            ConnectionManager.closeConnection();
            assertNull(ConnectionManager.getOutputStream());
        }
    }

    private static BluetoothSocket pairedDeviceSocket() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // Registering the device as bonded lets it be found by ADDRESS; the isConnected checks
        // show that openConnection is expected to connect this same socket object.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SERIAL));
        return socket;
    }

    @Test
    public void bluetoothBytesBothWaysThenClose() throws Exception {
        BluetoothSocket socket = pairedDeviceSocket();
        ShadowBluetoothSocket device = shadowOf(socket);
        assertTrue(ConnectionManager.openConnection(SERIAL, ADDRESS, 0, 0));
        assertTrue(socket.isConnected());

        ConnectionManager.getOutputStream().write("ping".getBytes());
        byte[] got = new byte[4];
        assertEquals(4, device.getOutputStreamSink().read(got));
        assertEquals("ping", new String(got));

        // The feeder supplies what the remote device sends and the sink holds what the app wrote,
        // so each direction is checked at the shadow's end.
        device.getInputStreamFeeder().write("pong".getBytes());
        assertEquals(4, ConnectionManager.getInputStream().read(got));
        assertEquals("pong", new String(got));

        ConnectionManager.closeConnection();
        assertFalse(socket.isConnected());
    }

    @Test
    public void aConnectThatNeverAnswersGivesUpAfterTheTimeout() throws Exception {
        // blockConnect makes connect hang, so only the 200 ms timeout can end the attempt; the
        // 5000 ms ceiling keeps a stall from passing as a timeout.
        shadowOf(pairedDeviceSocket()).blockConnect();
        ConnectionManager.setConnectionTimeout(200);

        long start = System.currentTimeMillis();
        assertFalse(ConnectionManager.openConnection(SERIAL, ADDRESS, 0, 0));
        long took = System.currentTimeMillis() - start;
        assertTrue("took " + took, took >= 200 && took < 5000);
    }
}

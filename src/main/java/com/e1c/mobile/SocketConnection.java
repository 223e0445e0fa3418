/*
 * Wraps a plain TCP socket behind ConnectionManager.Connection. The constructor only stores the
 * host and port, connect() opens the socket, the stream getters hand out its streams, and
 * disconnect() tears it down. connect() must succeed before either stream getter is used, because
 * the socket field stays null until then.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

class SocketConnection implements ConnectionManager.Connection {
    private String host = null;
    private int port = 0;
    private Socket socket = null;

    /**
     * SocketConnection constructor. Sets socket parameters.
     * @param host socket host
     * @param port socket port
     */

    public SocketConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Connects socket to server.
     * @return true if socket is connected, false - if it is not.
     */

    @Override
    public boolean connect() {
        InetSocketAddress sockaddr = new InetSocketAddress(host, port);
        // Each call builds a new Socket and replaces any earlier one held in the field.
        socket = new Socket();
        try {
            // The timeout is 10000 ms, ten seconds; a failure or timeout is reported by returning
            // false rather than by throwing.
            socket.connect(sockaddr, 10000);
        }
        catch(IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Closes socket. Also closes streams.
     * @throws ConnectionException when exception appears.
     */

    @Override
    public void disconnect() throws ConnectionException {
        try {
            // Calling this before connect() or a second time returns quietly, since the field is
            // nulled after each successful close.
            if(socket == null) return;
            // Both directions are shut before close(); any IOException on the way becomes
            // ConnectionException with code 6.
            socket.shutdownInput();
            socket.shutdownOutput();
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
            // Code 3 is used by both stream getters, so it does not tell input from output
            // failures.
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

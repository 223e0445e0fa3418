/*
 * Holds at most one open connection in a static field shared across the process. openConnection
 * picks a Bluetooth or socket implementation, then either reuses an equal existing connection or
 * replaces the old one. The stream getters read from the held connection and return null when
 * nothing is open. A nonzero timeout is also pushed to BluetoothConnection.
 */
package com.e1c.mobile;

import java.io.InputStream;
import java.io.OutputStream;

public class ConnectionManager {
	//PROPERTIES
	private static Connection connection;
	public static long connectionTimeout;
	
	//INNER CLASSES
	public interface Connection {
		boolean connect();
		InputStream getInputStream()throws ConnectionException;
		OutputStream getOutputStream()throws ConnectionException;
		void disconnect()throws ConnectionException;		
	}
	
	//CONSTRUCTOR & METHODS
	public ConnectionManager() {	
	}
	
	public static boolean openConnection( String connectionString, String address, int port, int portType ) {
        try {

            Connection newConnection = null;
            // portType 0 builds a Bluetooth connection and 1 a socket one; any other value leaves
            // it null, and the call returns false.
            if (portType == 0)
                newConnection = new BluetoothConnection(connectionString, address);
            else if(portType == 1)
                newConnection = new SocketConnection(address, port);

            if(newConnection!=null) {
                if (connection != null) {
                    // An equal existing connection is kept and reused. Otherwise the old one is
                    // disconnected and dropped before the new one connects, so a failed connect
                    // leaves no connection open.
                    if (connection.equals(newConnection))
                        return true;
                    else {
                        try {
                            connection.disconnect();
                        } catch (ConnectionException e) {
                            e.printStackTrace();
                        }
                        connection = null;
                    }
                }

                if (newConnection.connect()) {
                    connection = newConnection;
                    return true;
                }
            }
        }
        catch(Exception ex) {
		}

        // Reached on an unknown portType, on a failed connect or after any swallowed exception.
        return false;
	}
	
	public static InputStream getInputStream() throws ConnectionException {
		if(connection == null) return null;
		return connection.getInputStream(); 
	}
	
	public static OutputStream getOutputStream() throws ConnectionException {
		if(connection == null) return null;
		
		return connection.getOutputStream(); 
	}
	
	/**
	 * The finally clears the field even when disconnect throws.
	 */
	public static void closeConnection() throws ConnectionException { if( connection != null ) try { connection.disconnect(); } finally { connection = null; } }
	
	public static void setConnectionTimeout( long timeOut) throws ConnectionException {
		connectionTimeout = timeOut;
		if( timeOut != 0 ) BluetoothConnection.applyConnectionTimeout();
	}
	
	
}

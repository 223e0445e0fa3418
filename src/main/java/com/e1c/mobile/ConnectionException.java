/*
 * Checked exception carrying a message and an integer error code; the no-argument form leaves the
 * message null and the code zero.
 */
package com.e1c.mobile;

class ConnectionException extends Exception {
	
    //PROPERTIES
	private int errorCode;

	//CONSTRUCTOR & METHODS
	public ConnectionException() {
        super();
        errorCode = 0;
    }

    public ConnectionException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return errorCode;
    }	
}

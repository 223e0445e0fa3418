package com.e1c.mobile;

class ConnectionException extends Exception {
	
    //PROPERTIES
	private int errorCode;

	//CONSTRUCTOR & METHODS
	public ConnectionException() {
        super();
        errorCode = 0;
    }

    public ConnectionException(String s, int i) {
        super(s);
        errorCode = i;
    }

    public final int getErrorCode() {
        return errorCode;
    }	
}

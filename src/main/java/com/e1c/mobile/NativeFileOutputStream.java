package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.OutputStream;

/**
 * The stream the engine hands out for a capture's bytes: writes and close go to the engine.
 */
class NativeFileOutputStream extends OutputStream
{
	private final long nativeStream;

	@Keep
	NativeFileOutputStream( long nativeStream )
	{
		this.nativeStream = nativeStream;
	}

	@Override
	public void write( int b )
	{
		write( new byte[] { (byte)b }, 0, 1 );
	}

	@Override
	public void write( byte[] data, int offset, int length )
	{
		NativeWrite( nativeStream, data, offset, length );
	}

	@Override
	public void close()
	{
		NativeClose( nativeStream );
	}

	static native void NativeWrite( long nativeStream, byte[] data, int offset, int length );
	static native void NativeClose( long nativeStream );
}

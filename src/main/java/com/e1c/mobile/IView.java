package com.e1c.mobile;

/**
 * The type the engine holds its views by.
 */
interface IView
{
	void setBounds( float x, float y, float w, float h );
	void setVisible( boolean visible );
	void removeFromParent();
	void detachNative();
	void traceViews( int level );
	void doSyncChildren( IView children[] );
}

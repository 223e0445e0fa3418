package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity. Its root UIView holds the views the engine creates.
 */
public class App extends Activity
{
	static App sActivity;

	/**
	 * True between onResume and onPause.
	 */
	boolean isActive;

	UIView rootView;

	// Kept across activity instances, so listeners outlive a configuration change.
	private static final List<ActivityListener> activityListeners = new ArrayList<>();

	interface ActivityListener
	{
		void onResume();
		void onPause();
		void onStart();
		void onStop();
		void onDestroy();
		void onRecreate();
	}

	void addActivityListener( ActivityListener listener )
	{
		if( !activityListeners.contains( listener ) )
			activityListeners.add( listener );
	}

	void removeActivityListener( ActivityListener listener )
	{
		activityListeners.remove( listener );
	}

	private List<ActivityListener> listeners()
	{
		// A copy, since a listener may remove itself while it is called.
		return new ArrayList<>( activityListeners );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		sActivity = this;

		UIThread.start();

		rootView = new UIView( this );
		setContentView( rootView );

		for( ActivityListener listener : listeners() )
			listener.onRecreate();

		PushNotificationService.storeIntentNotification( getIntent() );
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		setIntent( intent );
		PushNotificationService.processIntentNotification( intent );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		InAppBillingHelper.handleActivityResult( requestCode, resultCode, data );
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		for( ActivityListener listener : listeners() )
			listener.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isActive = true;
		for( ActivityListener listener : listeners() )
			listener.onResume();
	}

	@Override
	protected void onPause()
	{
		isActive = false;
		for( ActivityListener listener : listeners() )
			listener.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		for( ActivityListener listener : listeners() )
			listener.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// A destroy that a recreation follows is not told: the listeners hear onRecreate instead.
		if( !isChangingConfigurations() )
			for( ActivityListener listener : listeners() )
				listener.onDestroy();
		super.onDestroy();
	}
}

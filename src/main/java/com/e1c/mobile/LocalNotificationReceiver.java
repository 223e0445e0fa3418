/*
 * Hands each alarm broadcast for a scheduled local notification, with its intent, to
 * PushNotificationService.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms of scheduled local notifications.
 */
public class LocalNotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		PushNotificationService.handleLocalIntent( context, intent );
	}
}

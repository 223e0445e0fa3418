/*
 * Passes each received push message's data payload, a string map, to PushNotificationService with
 * this service as context.
 */
package com.e1c.mobile;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the pushes the push service delivers.
 */
public class PushMessagingService extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived( RemoteMessage message )
	{
		PushNotificationService.handlePushNotification( this, message.getData() );
	}
}

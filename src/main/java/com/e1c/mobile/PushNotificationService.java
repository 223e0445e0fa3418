/*
 * Builds and posts Android notifications for remote pushes and app-scheduled local notifications,
 * and hands their contents to native code. Push data maps and local requests are turned into text,
 * title, sound and badge. Each then goes one of three ways: to NativeProcessNotification when the
 * activity is in the foreground, into a status-bar notification whose tap intent carries the same
 * fields back, or, for future local times, into an AlarmManager broadcast. Local alarms use a
 * counter kept in the "notifications" SharedPreferences as their PendingIntent request codes,
 * which cancelLocalNotifications later walks. The same preferences also cache the device token
 * returned by getDeviceID.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Keep;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService
{
	/**
	 * Set by each getDeviceID call that has a non-null context, and read through isUseFCM; it
	 * stays true until a sender other than "FCM" is passed.
	 */
	private static boolean useFcm = true;

	/**
	 * Posts a Default-kind notification with no data extra, so cancelNotifications can never match
	 * it.
	 */
	@SuppressLint("InlinedApi")
	static void showNotification(Context ctx, String text, String title, String sound, int badge, PendingIntent pending, PendingIntent delIntent, int requestCode)
	{
		PushNotificationService.postNotification(ctx, text, title, sound, badge, pending, delIntent, requestCode, NotificationKind.Default, null);
	}

	/**
	 * Selects the notification channel on API 26+ and, for the two ECS kinds, the channel's sound.
	 */
	enum NotificationKind {
		Default,
		EcsMessages,
		EcsCalls
	}

	/**
	 * Posts under requestCode as the notification id, so a repeated id replaces the earlier
	 * notification. On API 26+ the sound argument is ignored and the channel decides the sound;
	 * below that, sound and priority are set per notification.
	 */
	@SuppressLint("InlinedApi")
	static void postNotification(Context ctx, String text, String title, String sound, int badge, PendingIntent pending, PendingIntent delIntent, int requestCode, NotificationKind kind, String data)
	{
		String channelId;

		final NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(ctx);
		Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
		// Looks up an optional drawable by name; 0 means the app has none, and the default large
		// icon is kept.
		int pushlargeiconid = ctx.getResources().getIdentifier("pushlargeicon", "drawable", ctx.getPackageName());
		if (pushlargeiconid != 0)
			builder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), pushlargeiconid));

		int pushsmalliconid = ctx.getResources().getIdentifier("pushsmallicon", "drawable", ctx.getPackageName());
		builder.setSmallIcon(pushsmalliconid != 0 ? pushsmalliconid : R.drawable.icon);
		if (title != null) {
			bigTextStyle.setBigContentTitle(title);
			builder.setContentTitle(title);
		}
		bigTextStyle.bigText(text);
		builder.setContentText(text);
		if (pending != null)
			builder.setContentIntent(pending);
		if (delIntent != null)
			builder.setDeleteIntent(delIntent);
		builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		if (badge > 0)
			builder.setNumber(badge);

		builder.setStyle(bigTextStyle);
		builder.setAutoCancel(true);
		builder.setTicker(text);

		// The data string is stored in the notification extras so cancelNotifications can later
		// find the notification by a JSON key.
		if (data != null && !data.isEmpty()) {
			builder.getExtras().putString("data", data);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Gives one channel per kind, e.g. EcsCalls gives "1c_mobile_channel_ecscalls".
			channelId = "1c_mobile_channel_" + kind.toString().toLowerCase();
			// A channel is configured only when it is first created; later calls reuse the
			// existing channel without changing its name or sound.
			if (notificationManager.getNotificationChannel(channelId) == null) {
				String channelName = ctx.getString(R.string.NOTIFICATION_CHANNEL_NAME_DEFAULT);
				NotificationChannel channel;
				String soundName = null;
				if (kind == NotificationKind.EcsMessages) {
					channelName = ctx.getString(R.string.NOTIFICATION_CHANNEL_NAME_MESSAGES);
					soundName = "newMessage.wav.mp3";
				} else if (kind == NotificationKind.EcsCalls) {
					channelName = ctx.getString(R.string.NOTIFICATION_CHANNEL_NAME_CALLS);
					soundName = "ringin.wav.mp3";
				}

				channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
				if (soundName != null) {
					Uri sndUri = Uri.parse("content://" + ctx.getPackageName() + ".soundasset/platform_sounds/" + soundName);
					channel.setSound(sndUri, new AudioAttributes.Builder()
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
							.build());
				}
				notificationManager.createNotificationChannel(channel);
			}
			builder.setChannelId(channelId);
		} else {
			// "default" switches to all system defaults; any other non-empty value is a path under
			// the app's soundasset content provider. Only a non-empty sound raises priority to
			// high.
			if (sound != null && !sound.isEmpty()) {
				if (sound.compareTo("default") == 0) {
					builder.setDefaults(Notification.DEFAULT_ALL);
				} else {
					builder.setSound(Uri.parse("content://" + ctx.getPackageName() + ".soundasset/" + sound));
				}
				builder.setPriority(Notification.PRIORITY_HIGH);
			}
		}

		assert notificationManager != null;
		Notification notification = builder.build();
		notificationManager.notify(requestCode, notification);
	}

	/**
	 * Takes a push data map and either passes it to native code or posts a notification. Localized
	 * resource names in "localText"/"localTitle" override the plain text and title. An empty map
	 * or empty text posts nothing, and a badge that is not a number is treated as 0.
	 */
	static void handlePushNotification(Context ctx, Map<String,String> data)
	{
		Set<String> keySet = data.keySet();

		if (keySet.isEmpty())
			return;

		String text = data.get("text");
		String loctext = getLocalizedString(ctx, data.get("localText"));
		if (loctext != null)
			text = loctext;

		if (text == null || text.isEmpty())
			return;

		String base = data.get("base");
		if (base == null)
			base = "";

		String title = data.get("title");
		String loctitle = getLocalizedString(ctx, data.get("localTitle"));
		if (loctitle != null)
			title = loctitle;
		if (title == null)
			title = Utils.getAppName(ctx);

		String extra = data.get("data");
		if (extra == null)
			extra = "";

		String sound = data.get("sound");

		String badgeStr = data.get("badge");
		int badge = 0;
		if (badgeStr != null) {
			try {
				badge = Integer.parseInt(badgeStr);
			} catch(NumberFormatException e) {
				badge = 0;
			}
		}

		// A random id that serves as both the PendingIntent request code and the notification id,
		// so separate pushes do not replace each other.
		int requestCode = generateRequestId();

		NotificationKind kind = NotificationKind.Default;

		// ECS push data is JSON that starts with a conversationId or conferenceId key
		if (extra.length() > 54 && extra.substring(2, 16).equals("conversationId")) {
			kind = NotificationKind.EcsMessages;
		}

		if (extra.length() > 52 && extra.substring(2, 14).equals("conferenceId")) {
			kind = NotificationKind.EcsCalls;
		}

		PendingIntent pending = null;
		boolean Send = true;
		// With no activity instance, the else branch always posts a notification whose intent
		// carries the fields, so tapping it can deliver them. With an activity, a foreground app
		// goes to native code only.
		if (App.sActivity != null)
		{
			// если приложение не активно, отображаем уведомление с учетом пользовательской конфигурации системы (звук, вибр и т.п.)
			boolean notActive = !App.sActivity.isActive;
			Send = notActive;

			// Default pushes always reach native code; when the app is in the background they also
			// post a notification whose intent has no extras.
			if (kind != NotificationKind.EcsMessages && kind != NotificationKind.EcsCalls) {
				NativeProcessNotification(base, text, title, extra, false, Send);
				if (!notActive)
					return;
				Intent it = new Intent(ctx, App.class);
				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				pending = PendingIntent.getActivity(ctx, requestCode, it, 0);
			} else {
				Intent it;

				// ECS pushes in the background skip native code and post a notification carrying
				// the full fields, including "runid".
				if (!Send) {
					NativeProcessNotification(base, text, title, extra, false, Send);
					return;
				} else {
					Utils.log("PushNotificationService.handlePushNotification - App minimized + ECS Push Showed");
					it = new Intent(ctx, App.class);
				}

				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				it.putExtra("text", text);
				it.putExtra("title", title);
				it.putExtra("base", base);
				it.putExtra("data", extra);
				it.putExtra("local", false);
				it.putExtra("runid", requestCode);

				pending = PendingIntent.getActivity(ctx, requestCode, it, 0);
			}
		}
		else
		{
			Intent it = new Intent(ctx, App.class);
			it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			it.putExtra("text", text);
			it.putExtra("title", title);
			it.putExtra("base", base);
			it.putExtra("data", extra);
			it.putExtra("local", false);
			it.putExtra("runid", requestCode);

			pending = PendingIntent.getActivity(ctx, requestCode, it, 0);
		}

		postNotification(ctx, text, title, sound, badge, pending, null, requestCode, kind, extra);
	}

	@SuppressLint("ApplySharedPref")
	@Keep
	public static void addLocalNotification(Context ctx, String text, String title, String data, String base, long scheduledTime, long interval, String sound, int badge)
	{
		if (ctx == null)
			return;

		if (text == null || text.isEmpty())
			return;

		if (base == null || base.isEmpty())
			return;

		int requestCode = generateRequestId();

		long curTime = Calendar.getInstance().getTimeInMillis();
		SharedPreferences pref = ctx.getSharedPreferences("notifications",Context.MODE_PRIVATE);
		// Increments and commits the counter synchronously before it is used as the alarm's
		// request code, so the next call gets a fresh code and cancelLocalNotifications can reach
		// it; e.g. a stored 4 becomes 5.
		int notId = pref.getInt("lastid",0);
		SharedPreferences.Editor ed = pref.edit();
		++notId;
		ed.putInt("lastid", notId);
		ed.commit();

		final int id = notId;
		if (scheduledTime > curTime)
		{
			final Intent alarmIntent = new Intent(ctx, LocalNotificationReceiver.class);
			alarmIntent.putExtra("text", text);
			alarmIntent.putExtra("base", base);
			if (data != null && !data.isEmpty())
				alarmIntent.putExtra("data", data);
			if (title != null && !title.isEmpty())
				alarmIntent.putExtra("title", title);
			alarmIntent.putExtra("sound", sound);
			alarmIntent.putExtra("badge", badge);

			// Request code id (not the random requestCode) ties this alarm to the counter range
			// that cancelLocalNotifications iterates.
			final PendingIntent pending = PendingIntent.getBroadcast(ctx, id, alarmIntent, 0);
			AlarmManager alarmMgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
			assert alarmMgr != null;
			if (interval > 0)
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, scheduledTime, interval*1000, pending);
			else
				alarmMgr.set(AlarmManager.RTC_WAKEUP, scheduledTime, pending);
		}
		else
		{
			// A due or past time is handled at once: a foreground app gets it through native code
			// only, otherwise a notification is posted.
			if (App.sActivity != null && App.sActivity.isActive)
			{
				NativeProcessNotification(base, text, title, data, true, false);
				return;
			}

			PendingIntent pending = null;
			Intent it = new Intent(ctx, App.class);
			it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			it.putExtra("local", true);
			it.putExtra("text", text);
			it.putExtra("base", base);
			if (data != null && !data.isEmpty())
				it.putExtra("data", data);
			if (title != null && !title.isEmpty())
				it.putExtra("title", title);
			it.putExtra("sound", sound);
			it.putExtra("badge", badge);

			pending = PendingIntent.getActivity(ctx, id, it, 0);
			postNotification(ctx, text, title, sound, badge, pending, null, requestCode, NotificationKind.Default, data);
		}
	}

	@SuppressLint("ApplySharedPref")
	@Keep
	public static void cancelLocalNotifications(Context ctx)
	{
		if (ctx == null)
			return;

		// Reads the counter and then removes it, so numbering starts again at 1 on the next
		// addLocalNotification.
		SharedPreferences pref = ctx.getSharedPreferences("notifications",Context.MODE_PRIVATE);
		int notId = pref.getInt("lastid",0);
		SharedPreferences.Editor ed = pref.edit();
		ed.remove("lastid");
		ed.commit();

		AlarmManager alarmMgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		assert alarmMgr != null;
		Intent alarmIntent = new Intent(ctx, LocalNotificationReceiver.class);
		// PendingIntent matching ignores extras, so this bare intent with request code i matches
		// the alarm stored under that code; codes 0 through the last counter value are all
		// cancelled.
		for(int i = 0; i <= notId; ++i)
		{
			PendingIntent pending = PendingIntent.getBroadcast(ctx, i, alarmIntent, 0);
			alarmMgr.cancel(pending);
			pending.cancel();
		}
	}

	@SuppressLint("ApplySharedPref")
	@Keep
	public static void cancelNotifications(Context ctx, String key, String value)
	{
		if (ctx == null)
			return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			for (final StatusBarNotification statusBarNotification : notificationManager.getActiveNotifications()) {
				final String data = statusBarNotification.getNotification().extras.getString("data");

				// cancel notifications whose JSON data holds the given key with the given value
				if (data != null) {
					try {
						final JSONObject json = new JSONObject(data);
						if (json.has(key)) {
							final String this_value = json.getString(key);
							if (this_value.equals(value)) {
								notificationManager.cancel(statusBarNotification.getId());
							}
						}
					} catch (JSONException e) {
					}
				}
			}
		}
	}

	/**
	 * Reads back the extras that addLocalNotification puts on the alarm intent; a missing title
	 * falls back to the app name.
	 */
	static void handleLocalIntent(Context ctx, Intent it)
	{
		Bundle bundle = it.getExtras();
		if (bundle == null || bundle.isEmpty())
			return;

		String text = bundle.getString("text");
		if (text == null || text.isEmpty())
			return;

		String base = bundle.getString("base", "");
		String title = bundle.getString("title", Utils.getAppName(ctx));
		String data = bundle.getString("data", "");
		String sound = bundle.getString("sound");
		int badge = bundle.getInt("badge", 0);
		int requestCode = generateRequestId();

		PendingIntent pending = null;
		// The foreground case ends in native code. The background case also posts a notification,
		// but its intent carries no extras. Only when no activity instance exists does the intent
		// carry the fields with "local" set to true.
		if (App.sActivity != null)
		{
			// если приложение не активно, отображаем уведомление с учетом пользовательской конфигурации системы (звук, вибр и т.п.)
			boolean Send = !App.sActivity.isActive;
			NativeProcessNotification(base, text, title, data, true, Send);
			if (!Send)
				return;

			Intent newIt = new Intent(ctx, App.class);
			newIt.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pending = PendingIntent.getActivity(ctx, requestCode, newIt, 0);
		}
		else
		{
			Intent newIt = new Intent(ctx, App.class);
			newIt.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			newIt.putExtra("text", text);
			newIt.putExtra("title", title);
			newIt.putExtra("base", base);
			newIt.putExtra("data", data);
			newIt.putExtra("local", true);

			pending = PendingIntent.getActivity(ctx, requestCode, newIt, 0);
		}
		postNotification(ctx, text, title, sound, badge, pending, null, requestCode, NotificationKind.Default, data);
	}

	/**
	 * Passes a tapped notification's fields to NativeStoreNotification. Intents without a "local"
	 * extra are ignored, and that includes the notifications posted with bare intents.
	 */
	static void storeIntentNotification(Intent it)
	{
		if (it == null)
			return;

		Bundle bundle = it.getExtras();
		if (bundle == null || bundle.isEmpty())
			return;

		String text = bundle.getString("text");
		if (text == null || text.isEmpty())
			return;

		String title = bundle.getString("title", "");
		String base = bundle.getString("base", "");
		String data = bundle.getString("data", "");

		Object isLocal = bundle.get("local");
		if (isLocal == null)
			return;

		NativeStoreNotification(base, text, title, data, bundle.getBoolean("local"));
	}

	/**
	 * Like storeIntentNotification but calls NativeProcessNotification with Send true; it returns
	 * only on a null bundle, while an empty bundle stops at the text check.
	 */
	static void processIntentNotification(Intent it)
	{
		if (it == null)
			return;

		Bundle bundle = it.getExtras();
		if (bundle == null)
			return;

		String text = bundle.getString("text");
		if (text == null || text.isEmpty())
			return;

		String title = bundle.getString("title", "");
		String base = bundle.getString("base", "");
		String data = bundle.getString("data", "");

		Object isLocal = bundle.get("local");
		if (isLocal == null)
			return;

		NativeProcessNotification(base, text, title, data, bundle.getBoolean("local"), true);
	}

	@SuppressLint({"ApplySharedPref","MissingPermission"})
	@Keep
	public static String getDeviceID(Context ctx, String sender)
	{
		String deviceid = "";
		Throwable ex = null;

		if (ctx != null) {
			SharedPreferences pref = ctx.getSharedPreferences("notifications",Context.MODE_PRIVATE);

			// "FCM" selects the Firebase token; any other non-empty sender takes the second path,
			// which also records that FCM is not in use.
			if (sender.contentEquals("FCM")) {
				useFcm = true;
				try {
					deviceid = FirebaseInstanceId.getInstance().getToken();
				} catch (Throwable e) {
					ex = e;
				}
			} else {
				useFcm = false;

				if (!sender.isEmpty() && (com.google.android.gms.common.g.J(ctx) == 0)) {
					com.google.android.gms.gcm.a instanceID = com.google.android.gms.gcm.a.am(ctx);
					try {
						deviceid = instanceID.f(sender);
					} catch (IOException e) {
						ex = e;
					}
				}
			}
			// Only a non-empty token overwrites the cache, so a failed or empty lookup keeps the
			// previously stored value.
			if (deviceid != null && !deviceid.isEmpty()) {
				SharedPreferences.Editor ed = pref.edit();
				ed.putString("deviceid", deviceid);
				ed.commit();
			} else {
				deviceid = pref.getString("deviceid", "");
			}
		}

		return deviceid;
	}

	@Keep
	private static String getLocalizedString(Context ctx, String str)
	{
		if (ctx != null && str != null)
		{
			int id = ctx.getResources().getIdentifier(str, "string", ctx.getPackageName());
			if (id != 0)
				return ctx.getString(id);
		}

		return null;
	}

	@Keep
	public static boolean isUseFCM() {
		return useFcm;
	}

	/**
	 * The bodies of these native methods live in native code, so their names and signatures must
	 * stay matched to it.
	 */
	public static native void NativeStoreNotification(String base, String text, String title, String data, boolean isLocal);

	public static native void NativeProcessNotification(String base, String text, String title, String data, boolean isLocal, boolean Send);

	public static native void NativeFake();

	/**
	 * nextFloat is below 1, so the result is at least 1 and never negative.
	 */
	static int generateRequestId()
	{
		return (int) (new Random().nextFloat() * Integer.MAX_VALUE) + 1;
	}
}

/*
 * Runs PushMessagingService and PushNotificationService under a Robolectric App activity and
 * checks where each message ends up. While the activity is resumed, a push or a local notification
 * that is due goes to the engine, recorded in Engine.calls, and nothing is posted. After
 * controller.pause the same input is posted through the shadow NotificationManager on a channel
 * picked from its data. Future local notifications become AlarmManager alarms that post when their
 * broadcast arrives, and the notifications preferences keep the last request id. Tapping a posted
 * notification hands its intent back to the engine through App.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The id lengths matter: the channel kind is only picked when the data begins with the key and
     * is long enough.
     */
    private static final String CONVERSATION = "{\"conversationId\":\"0123456789abcdef0123456789abcdef0123456789\"}";
    private static final String CONFERENCE = "{\"conferenceId\":\"0123456789abcdef0123456789abcdef0123456789ab\"}";

    private ActivityController<App> controller;
    private Context context;
    private NotificationManager notifications;
    private AlarmManager alarms;

    @Before
    public void startApp() {
        Engine.reset();
        controller = Robolectric.buildActivity(App.class).setup();
        context = controller.get().getApplicationContext();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private void push(String... extras) {
        Intent intent = new Intent(context, PushMessagingService.class);
        // Extras are read as key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        Robolectric.buildService(PushMessagingService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> posted() {
        return shadowOf(notifications).getAllNotifications();
    }

    private Notification byText(String text) {
        for (Notification n : posted())
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
        // byText doubles as an assertion: it fails the test when no posted notification has that
        // text.
        throw new AssertionError("no notification says " + text);
    }

    @Test
    public void deviceIdComesFromThePushServiceAndIsKept() {
        String fcm = PushNotificationService.getDeviceID(context, "FCM");
        assertFalse(fcm.isEmpty());
        assertTrue(PushNotificationService.isUseFCM());

        String gcm = PushNotificationService.getDeviceID(context, "1234567");
        // A numeric sender turns isUseFCM off and yields a different token, which repeated calls
        // return unchanged.
        assertNotEquals(fcm, gcm);
        assertEquals(gcm, PushNotificationService.getDeviceID(context, "1234567"));
        assertFalse(PushNotificationService.isUseFCM());

        // No sender: the service gives none and the saved token comes back.
        assertEquals(gcm, PushNotificationService.getDeviceID(context, ""));
    }

    @Test
    public void aPushInFrontReachesTheEngineAndPostsNothing() {
        push("text", "Hello", "title", "T", "base", "b1", "data", "{}");
        // The recorded call lists base, text, title and data, then two flags that are both false
        // for a push arriving in front.
        assertEquals("[NativeProcessNotification b1 Hello T {} false false]", Engine.calls.toString());
        assertTrue(posted().isEmpty());

        push("text", "Call", "data", CONFERENCE);
        assertTrue(posted().isEmpty());
        assertEquals(2, Engine.calls.size());
    }

    @Test
    public void aPushInTheBackgroundIsPostedOnTheChannelOfItsKind() {
        controller.pause();
        push("text", "Hello", "title", "T", "badge", "3");
        push("text", "Message", "data", CONVERSATION);
        // localText and localTitle are resource names, so the posted text becomes "Calls" and the
        // title "Mobile client".
        push("localText", "NOTIFICATION_CHANNEL_NAME_CALLS", "localTitle", "app_name", "data", CONFERENCE);
        push("title", "no text");
        push("text", "", "badge", "many");

        // Five pushes give three notifications: the push with only a title and the push with empty
        // text post nothing.
        assertEquals(3, posted().size());
        Notification plain = byText("Hello");
        assertEquals("T", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, plain.number);
        assertEquals("1c_mobile_channel_default", plain.getChannelId());
        assertEquals("1c_mobile_channel_ecsmessages", byText("Message").getChannelId());
        assertEquals("Messages", notifications.getNotificationChannel("1c_mobile_channel_ecsmessages").getName());
        Notification call = byText("Calls");
        assertEquals("1c_mobile_channel_ecscalls", call.getChannelId());
        assertEquals("Mobile client", call.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theMessagesAndCallsChannelsSoundsOpenThroughTheSoundProvider() throws Exception {
        controller.pause();
        push("text", "Message", "data", CONVERSATION);
        push("text", "Call", "data", CONFERENCE);
        for (String kind : new String[] { "ecsmessages", "ecscalls" }) {
            Uri sound = notifications.getNotificationChannel("1c_mobile_channel_" + kind).getSound();
            // Each channel's sound is a URI that must open through the content resolver and yield
            // some bytes.
            try (InputStream in = context.getContentResolver().openInputStream(sound)) {
                assertTrue(in.read(new byte[1024]) > 0);
            }
        }
    }

    @Test
    public void ecsKindNeedsTheKeyAtTheStartOfLongEnoughData() {
        controller.pause();
        push("text", "a", "data", "{\"conversationId\":\"short\"}");
        // A space before the key loses the kind, and so does a short id; both fall back to the
        // default channel.
        push("text", "b", "data", "{ \"conversationId\":\"0123456789abcdef0123456789abcdef0123456789\"}");
        assertEquals(2, posted().size());
        for (Notification n : posted()) assertEquals("1c_mobile_channel_default", n.getChannelId());
    }

    @Test
    public void localNotificationsDueNow() {
        PushNotificationService.addLocalNotification(context, "Now", "T", "{}", "b", 0, 0, null, 0);
        // A local notification that is due now records true where a push records false.
        assertEquals("[NativeProcessNotification b Now T {} true false]", Engine.calls.toString());
        assertTrue(posted().isEmpty());

        controller.pause();
        PushNotificationService.addLocalNotification(context, "Later", "T", "{}", "b", 0, 0, null, 2);
        // An empty base posts nothing, so only "Later" is shown, with its badge 2 as the number.
        PushNotificationService.addLocalNotification(context, "x", "T", "{}", "", 0, 0, null, 0);
        assertEquals(1, posted().size());
        assertEquals(2, posted().get(0).number);

        // With no activity at all, as when the engine runs without one, it is posted too.
        App.sActivity = null;
        PushNotificationService.addLocalNotification(context, "Alone", "T", "{}", "b", 0, 0, null, 0);
        byText("Alone");
    }

    @Test
    public void futureLocalNotificationsAreAlarmsThatPostWhenTheyFire() {
        long at = System.currentTimeMillis() + 60000;
        PushNotificationService.addLocalNotification(context, "Once", "T", null, "b", at, 0, null, 0);
        // The repeat is given in seconds: 86400 becomes an interval of 86400000 ms, and 0
        // schedules a single alarm.
        PushNotificationService.addLocalNotification(context, "Daily", "T", null, "b", at, 86400, null, 0);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(0, scheduled.get(0).getIntervalMs());
        assertEquals(86400000, scheduled.get(1).getIntervalMs());
        assertEquals(at, scheduled.get(0).getTriggerAtMs());

        controller.pause();
        // Sending the first alarm's saved intent and idling the main looper runs what the alarm
        // runs when it fires.
        context.sendBroadcast(shadowOf(scheduled.get(0).operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posted().size());
        byText("Once");

        PushNotificationService.cancelLocalNotifications(context);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void requestIdsCountUpAndRestartAfterCancelling() {
        android.content.SharedPreferences pref = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        PushNotificationService.addLocalNotification(context, "a", null, null, "b", 0, 0, null, 0);
        PushNotificationService.addLocalNotification(context, "b", null, null, "b", 0, 0, null, 0);
        // Each local notification takes the next id from lastid, and cancelling resets the
        // counter, so the next id is 1.
        assertEquals(2, pref.getInt("lastid", 0));
        PushNotificationService.cancelLocalNotifications(context);
        PushNotificationService.addLocalNotification(context, "c", null, null, "b", 0, 0, null, 0);
        assertEquals(1, pref.getInt("lastid", 0));
    }

    @Test
    public void cancelNotificationsRemovesThoseWhoseDataMatches() {
        controller.pause();
        PushNotificationService.addLocalNotification(context, "one", null, "{\"chat\":\"1\"}", "b", 0, 0, null, 0);
        PushNotificationService.addLocalNotification(context, "two", null, "{\"chat\":\"2\"}", "b", 0, 0, null, 0);
        PushNotificationService.addLocalNotification(context, "three", null, "not json", "b", 0, 0, null, 0);

        // Only notifications whose data is JSON with chat equal to "1" are removed; data that is
        // not JSON never matches.
        PushNotificationService.cancelNotifications(context, "chat", "1");

        assertEquals(2, posted().size());
        byText("two");
        byText("three");
    }

    @Test
    public void tappingANotificationHandsItsIntentToTheEngine() {
        controller.pause().stop();
        push("text", "Message", "title", "T", "base", "b", "data", CONVERSATION);
        Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();

        // A new activity started with the tap intent stores the notification, while newIntent on
        // the running activity processes it with the last flag true.
        Robolectric.buildActivity(App.class, tap).setup();
        assertTrue(Engine.calls.contains("NativeStoreNotification b Message T " + CONVERSATION + " false"));

        controller.newIntent(tap);
        assertTrue(Engine.calls.contains("NativeProcessNotification b Message T " + CONVERSATION + " false true"));
    }
}

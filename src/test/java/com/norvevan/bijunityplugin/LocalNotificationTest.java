/*
 * Checks local notifications from scheduling to display under Robolectric. Each test launches
 * MainActivity and gets a fresh BIJUnity, schedules through it, and reads the pending alarm back
 * from the shadow AlarmManager. Nothing fires alarms here, so the alarm's saved broadcast is
 * handed to a new AlarmReceiver by hand. The shown notification, or its absence, is then looked up
 * in the shadow NotificationManager under the id given when scheduling.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Local notifications: scheduleLocalNotification -> alarm -> AlarmReceiver -> notification; cancelling. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private MainActivity activity;
    private BIJUnity bij;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startGame() throws Exception {
        // setup() takes the activity through create, start and resume, so everything MainActivity
        // does on launch is in place before the plug-in is built.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears BIJUnity's mInstance and FileProvider's path cache by reflection before
        // getInstance, so the plug-in binds to this test's activity and directories and not to
        // those of an earlier test.
        bij = UnityMessages.newBIJUnity(activity);
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Android delivers the alarm: the broadcast its PendingIntent holds goes to the receiver. */
    private Intent alarmIntent(int index) {
        // With one alarm pending, index 0 is that alarm.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // The PendingIntent's saved Intent is the broadcast the system would send to the receiver
        // when the alarm goes off.
        return shadowOf(scheduled.get(index).operation).getSavedIntent();
    }

    @Test
    public void scheduledNotificationIsShownWhenTheAlarmFires() {
        // Taken before scheduling so the trigger time can be bracketed from both sides.
        long before = System.currentTimeMillis();
        // Arguments are id, text, title and delay in seconds, as the assertions below show: "Snack
        // time" comes back as the title and 60 becomes 60000 ms.
        bij.scheduleLocalNotification(7, "Your stamina is full", "Snack time", 60);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // RTC_WAKEUP means a wall-clock trigger time that wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // With before = T, the trigger must fall between T + 60000 and now + 60000, which allows
        // for the time scheduling itself takes.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);

        Intent fired = alarmIntent(0);
        assertEquals(BIJUnity.LOCAL_NOTIFICATION, fired.getAction());
        // Calling onReceive directly does the system's part of delivering the alarm, with the
        // application context the system would pass.
        new AlarmReceiver().onReceive(activity.getApplicationContext(), fired);

        // The notification is posted under the same id, 7, that was passed to
        // scheduleLocalNotification.
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("Snack time", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your stamina is full", shown.extras.getString(Notification.EXTRA_TEXT));
        // This is the same identifier that ResourcesAndProvidersTest resolves for the drawable
        // "notify_icon".
        assertEquals(0x7f060098, shown.getSmallIcon().getResId());
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // The alarm's row is consumed: a second delivery shows nothing new.
        notifications.cancelAll();
        // cancelAll runs first, so a null result below can only mean that the repeat delivery
        // posted nothing.
        new AlarmReceiver().onReceive(activity.getApplicationContext(), fired);
        assertNull(shadowOf(notifications).getNotification(7));
    }

    @Test
    public void cancelledNotificationsNeverShow() {
        bij.scheduleLocalNotification(8, "eight", "t", 60);
        // The broadcast is captured before cancelling, because cancelling removes the alarm from
        // the shadow's list.
        Intent eight = alarmIntent(0);
        bij.cancelLocalNotification(8);
        // Cancelling by id removes the pending alarm.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        // A delivery that was already under way when the cancel happened must still show nothing.
        new AlarmReceiver().onReceive(activity, eight);
        assertNull(shadowOf(notifications).getNotification(8));

        bij.scheduleLocalNotification(9, "nine", "t", 60);
        bij.scheduleLocalNotification(10, "ten", "t", 120);
        // Two ids give two separate alarms; the second does not replace the first.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        Intent nine = alarmIntent(0);
        bij.cancelAllLocalNotification();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        new AlarmReceiver().onReceive(activity, nine);
        // Counting every notification checks that cancelAllLocalNotification left no trace of id 9
        // or id 10.
        assertEquals(0, shadowOf(notifications).size());
    }
}

/*
 * Follows a GCM push from broadcast to screen. push builds a RECEIVE broadcast, and deliver hands
 * it to HybridGCMBroadcastReceiver and returns the service intent it started. The test then runs
 * that intent through GCMIntentService.onHandleIntent directly. The notification is read from the
 * shadow NotificationManager. The dialog activity is built from the started-activity intent,
 * rotated or recreated to check that its dialog comes back, and then a button is clicked. A push
 * whose key is not bij_notify starts no service and is logged by the analytics receiver instead.
 */
package com.norvevan.bijunityplugin.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.metaps.analytics.GcmReceiver;
import com.norvevan.bijunityplugin.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** A GCM push reaches the receiver, the service posts it and, when asked, the dialog shows. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;

    @Before
    public void setUp() {
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Message, title and button text are fixed; key and forceFlag vary per test, and forceFlag is
     * passed as the string "true" or "false".
     */
    private static Intent push(String key, String force) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "A new stage is open").putExtra("title", "News")
                .putExtra("ok", "Play").putExtra("key", key).putExtra("forceFlag", force);
    }

    /** Android hands the broadcast to the receiver, which starts the service under a wake lock. */
    private Intent deliver(Intent push) {
        new HybridGCMBroadcastReceiver().onReceive(app, push);
        // Null when the receiver started no service, which the unsigned-push test checks for.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void forcedPushPostsNotificationAndOpensDialogWhoseOkStartsTheGame() {
        // With forceFlag "true" the push is expected to show whatever the display switch says.
        Intent started = deliver(push("bij_notify", "true"));
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent runs synchronously here, so the notification and the activity start are
        // in place when it returns.
        Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);

        Notification shown = shadowOf(notifications).getNotification(GCMIntentService.NOTIFICATION_ID);
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
        // The message is read as the big text, so the full text shows when the notification is
        // expanded.
        assertEquals("A new stage is open", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // The service opens the dialog by starting AlertDialogActivity.
        Intent dialogIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        ActivityController<AlertDialogActivity> controller = Robolectric.buildActivity(AlertDialogActivity.class, dialogIntent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The device is turned while the dialog shows.
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange applies the new landscape qualifiers to the running activity.
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        // Taken after the change, since the controller may now hold a new activity instance.
        AlertDialogActivity dialogActivity = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button shows the push's "ok" extra.
        assertEquals("Play", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK starts MainActivity from the dialog activity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(dialogActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushFollowsTheUsersSwitchAndCancelClosesTheDialog() {
        // With the dialog switch off and no forcing, the service posts nothing.
        GCMUtil.setDisplayDialog(app, false);
        Intent off = deliver(push("bij_notify", "false"));
        Robolectric.buildService(GCMIntentService.class, off).create().get().onHandleIntent(off);
        assertNull(shadowOf(notifications).getNotification(GCMIntentService.NOTIFICATION_ID));

        // Switched on while the game is not running: notification and dialog.
        GCMUtil.setDisplayDialog(app, true);
        // Marks the game as not running, the case in which the push is expected to open the
        // dialog.
        GCMUtil.setAppRunning(app, false);
        Intent on = deliver(push("bij_notify", "false"));
        Robolectric.buildService(GCMIntentService.class, on).create().get().onHandleIntent(on);
        // The notification is now posted.
        assertTrue(shadowOf(notifications).getNotification(GCMIntentService.NOTIFICATION_ID) != null);
        Intent dialogIntent = shadowOf(app).getNextStartedActivity();
        ActivityController<AlertDialogActivity> controller = Robolectric.buildActivity(AlertDialogActivity.class, dialogIntent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreated while the dialog shows, the activity gets its dialog back.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialogActivity dialogActivity = controller.get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogActivity.isFinishing());
    }

    @Test
    public void unsignedPushGoesToTheAnalyticsReceiver() {
        // Key "other" makes the receiver start no service.
        assertNull(deliver(push("other", "true")));
        // The push is logged exactly once under the analytics receiver's tag instead.
        assertEquals(1, ShadowLog.getLogsForTag(GcmReceiver.LOG_TAG).size());
    }
}

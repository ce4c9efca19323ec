/*
 * Tests FCMUtil's static switches and MyFirebaseMessagingService. Topic subscriptions are read
 * back from the firebase_messaging preferences. Messages and new tokens are delivered by building
 * the service with an intent and starting it, as the platform would. Each Init or
 * setEnableNotification call is followed by idling the main looper before anything is checked.
 */
package com.norvevan.bijunityplugin.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FCMUtil and MyFirebaseMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class FCMUtilTest {

    /**
     * The one topic that Init and enabling notifications are expected to subscribe.
     */
    private static final Set<String> UPDATE_TOPIC = Collections.singleton(FCMUtil.FCM_TOPIC_FIRRConfig_UpdateState);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A fresh activity per test, set where the code under test reads the current activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Set<String> topics() {
        // Returns an empty set when no topic has been stored yet.
        return app.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
                .getStringSet("topics", Collections.<String>emptySet());
    }

    /** The platform's part: starts the app's messaging service with what Firebase hands over. */
    private static void deliver(Intent intent) {
        // create() then startCommand runs the service's start path with flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static Intent messageFrom(String from) {
        // The sender goes in EXTRA_FROM; the test decides whether it is a topic or a plain sender
        // id.
        return new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra(RemoteMessage.EXTRA_FROM, from).putExtra("version", "2");
    }

    @Test
    public void initSubscribesUpdateTopicAndOnlyItsMessagesSetUpdateFlag() {
        FCMUtil.Init();
        idle();
        assertEquals(UPDATE_TOPIC, topics());

        // A message from a plain sender id leaves the update flag unset.
        deliver(messageFrom("1234567890"));
        assertFalse(FCMUtil.isNeedUpdateRemoteConfig());
        // Only a sender of "/topics/" plus the update topic sets the flag.
        deliver(messageFrom("/topics/" + FCMUtil.FCM_TOPIC_FIRRConfig_UpdateState));
        assertTrue(FCMUtil.isNeedUpdateRemoteConfig());
        // The flag stays set until reset explicitly.
        FCMUtil.ResetNeedUpdateRemoteConfig();
        assertFalse(FCMUtil.isNeedUpdateRemoteConfig());
    }

    @Test
    public void newTokenIsStoredAndDeleteTokenClearsIt() {
        FCMUtil.Init();
        idle();
        // Init starts a service whose intent carries the new token; delivering that intent is what
        // stores it.
        Intent newToken = shadowOf(app).getNextStartedService();
        deliver(newToken);
        String token = newToken.getStringExtra(FirebaseMessagingService.EXTRA_TOKEN);
        assertFalse(token.isEmpty());
        // The stored registration id equals the token that was delivered.
        assertEquals(token, FCMUtil.getRegistrationId(app));

        FCMUtil.DeleteTokenAsync();
        idle();
        // After deletion the id reads back as an empty string.
        assertEquals("", FCMUtil.getRegistrationId(app));
    }

    @Test
    public void enableSwitchFetchesOrUnsubscribesAndAutoInitOffFetchesNothing() {
        FCMUtil.setAutoInitEnabled(false);
        // With auto-init off, neither Init nor enabling notifications fetches a token or
        // subscribes.
        FCMUtil.Init();
        FCMUtil.setEnableNotification(app, true);
        idle();
        assertFalse(FCMUtil.isAutoInitEnabled());
        // Null means no service was started.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(topics().isEmpty());

        FCMUtil.setAutoInitEnabled(true);
        // Enabling again after auto-init is switched back on does subscribe.
        FCMUtil.setEnableNotification(app, true);
        idle();
        assertTrue(FCMUtil.getEnableNotification(app));
        assertEquals(UPDATE_TOPIC, topics());
        FCMUtil.setEnableNotification(app, false);
        idle();
        assertFalse(FCMUtil.getEnableNotification(app));
        // Disabling notifications unsubscribes, leaving no topics.
        assertTrue(topics().isEmpty());
    }
}

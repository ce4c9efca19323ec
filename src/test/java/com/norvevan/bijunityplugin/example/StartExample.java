/*
 * Runs the plug-in the way a host app would, as one printed walkthrough rather than a set of
 * assertions. Robolectric starts MainActivity from the package's launch intent. The test then
 * calls the BIJUnity, FCM, Play Games and billing entry points in the order a game would, running
 * the main looper between steps that answer asynchronously. Finally it prints every line logged
 * under UnityPlayer.LOG_TAG.
 */
package com.norvevan.bijunityplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.norvevan.bijunityplugin.BIJUnity;
import com.norvevan.bijunityplugin.BaseActivity;
import com.norvevan.bijunityplugin.MainActivity;
import com.norvevan.bijunityplugin.billing.GooglePBLPlugin;
import com.norvevan.bijunityplugin.fcm.FCMUtil;
import com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part and no more. Android (Robolectric) launches MainActivity as the
 * launcher would; then the plug-in API is called as the game's scripts call it, and every
 * UnitySendMessage line that reaches the game is printed.
 * Run: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Fifty rounds of idling and 20 ms sleeps give roughly one second, time for background work to
     * post back to the main looper and be run.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        // Taking the launch intent from the package manager means the manifest's launcher entry
        // decides what starts.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes MainActivity through create, start and resume.
        Robolectric.buildActivity(MainActivity.class, launch).setup();

        // Uses the activity UnityPlayer.currentActivity holds after launch, as the game's scripts
        // do.
        BIJUnity bij = BIJUnity.getInstance(UnityPlayer.currentActivity);
        bij.setup("BIJUnityObject", "OnPluginReady");
        System.out.println("language=" + bij.getLanguageCode() + " country=" + bij.getCountryCode()
                + " package=" + bij.getPackageName() + " app=" + bij.getApplicationName()
                + " version=" + bij.getPackageVersion());
        bij.acquireAdvertisingInfo("BIJUnityObject");
        // Schedules an alarm 3600 seconds ahead; nothing in this run makes it fire.
        bij.scheduleLocalNotification(1, "Come back and play!", "Reminder", 3600);
        FCMUtil.Init();
        GooglePlayGameServicesPlugin games = BaseActivity.getGooglePlayGameServicesPlugin();
        games.setup("PlayGamesObject", "", false);
        games.authenticate();
        GooglePBLPlugin billing = GooglePBLPlugin.instance();
        billing.initAndConnect(new Object[] {"coin_pack_small", "remove_ads"});
        // The connection must settle before the inventory query, or the query would run before
        // billing is ready.
        settle();
        billing.queryInventory(new String[] {"coin_pack_small", "remove_ads"});
        settle();
        // Printed after both settles so any token obtained during them is included.
        System.out.println("remote notification token=" + bij.getRemoteNotificationToken());
        System.out.println("FCM registration id=" + FCMUtil.getRegistrationId(UnityPlayer.currentActivity));

        // Printing comes last, so the output holds every message sent during the whole run.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            System.out.println("UnitySendMessage: " + item.msg);
        }
    }
}

/*
 * Robolectric tests that start MainActivity and drive it through its lifecycle. They check that
 * the launcher resolves to it, that GCM registration stores an id, that the app-running flag
 * follows pause and resume, that the input gate makes key and motion handlers return false, and
 * that a permission request's outcome reaches the game as a message recorded by UnityMessages.
 * Each test builds its own activity. The @After step reopens the input gate, because it is set
 * through static BIJUnity calls and would otherwise carry into the next test.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.norvevan.bijunityplugin.gcm.GCMUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** App start, the input gate and runtime permissions: MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void enableInputAgain() {
        // Runs even when a test fails while the gate is closed.
        BIJUnity.enableInput(true);
    }

    @Test
    public void launcherStartsMainActivityWhichRegistersForGcmAndTracksRunning() throws Exception {
        // Resolves the launch intent from the manifest, the same way the launcher does.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);

        // setup() takes the activity through create, start and resume, so the running flag and the
        // registration are already started here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(GCMUtil.getAppRunning(activity));
        assertTrue(BaseActivity.getInstagramPlugin() != null);

        // Registration runs on an AsyncTask and stores the id it gets.
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds. Idling the main looper lets work that the background task
        // posts back run; the sleep gives the background thread time. Past the limit the assert
        // below fails instead of hanging.
        while (GCMUtil.getRegistrationId(activity).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String regId = GCMUtil.getRegistrationId(activity);
        assertFalse(regId.isEmpty());
        // The token the game reads is the stored registration id.
        assertEquals(regId, UnityMessages.newBIJUnity(activity).getRemoteNotificationToken());

        // Pausing clears the flag, resuming sets it again, and a full stop and destroy leave it
        // cleared.
        controller.pause();
        assertFalse(GCMUtil.getAppRunning(activity));
        controller.resume();
        assertTrue(GCMUtil.getAppRunning(activity));
        controller.pause().stop().destroy();
        assertFalse(GCMUtil.getAppRunning(activity));
    }

    @Test
    public void inputGateDropsEventsUntilRecovered() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);

        BIJUnity.enableInput(false);
        assertFalse(BIJUnity.isInputEnabled());
        // While the gate is closed, each of the four entry points reports the event as not
        // handled.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, key));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, key));
        assertFalse(activity.onTouchEvent(touch));
        assertFalse(activity.onGenericMotionEvent(touch));

        BIJUnity.enableInput(true);
        // With the gate open, the back key is handled again.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, key));

        // With a recovery time the value seen at the call comes back by itself.
        BIJUnity.enableInput(false, 50);
        assertFalse(BIJUnity.isInputEnabled());
        // Waits up to 2 seconds. The loop never idles the main looper, so the reopening has to
        // happen without it.
        long end = System.currentTimeMillis() + 2000;
        while (!BIJUnity.isInputEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(BIJUnity.isInputEnabled());
    }

    @Test
    public void permissionRequestResultReachesTheGame() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BIJUnity bij = UnityMessages.newBIJUnity(activity);
        // Robolectric grants no runtime permissions by default, so both checks start false.
        assertFalse(bij.checkPermission());
        assertFalse(bij.shouldShowRequestPermissionRationale_GET_ACCOUNTS());

        bij.requestPermission("PermObject", "OnPermission");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(BIJUnity.RC_REQUEST_PERMISSION, request.requestCode);
        // All three permissions go out in one request, in this order.
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // A partly denied answer is false, a full grant true; other request codes are not ours.
        int granted = PackageManager.PERMISSION_GRANTED;
        // One denied answer makes the whole result false; the shadow grant that follows makes the
        // later checkPermission calls true.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted, PackageManager.PERMISSION_DENIED, granted});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted, granted, granted});
        assertFalse(BIJUnity.handleRequestPermissionsResult(1, request.requestedPermissions, new int[] {granted}));
        // Messages are recorded as object.method(payload), with a JSON result for each answer.
        assertTrue(UnityMessages.all().contains("PermObject.OnPermission({\"result\":false})"));
        assertTrue(UnityMessages.all().contains("PermObject.OnPermission({\"result\":true})"));
        assertTrue(bij.checkPermission());
        assertTrue(bij.checkPermission_WRITE_EXTERNAL_STORAGE());
    }
}

/*
 * Robolectric tests for the device jobs BIJUnity exposes to the game: crash handling, locale,
 * storage, clipboard, rotation, identifiers, vibration, memory and battery diagnostics, package
 * queries, store and share intents, the advertising id, settings and photo saving. Each test gets
 * a fresh MainActivity and a BIJUnity from UnityMessages. Results are read from return values,
 * from shadows of system services and started activities, or from the messages UnityMessages
 * records. Calls that must wait on the UI thread go through offUiThread, which keeps the main
 * looper idling while another thread makes the call.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.norvevan.snoopyDrops.util.NativeHelper;
import com.obdevia.sd.SavePhotoPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/** The device jobs the game calls as BIJUnity.getInstance(activity).X. */
@RunWith(RobolectricTestRunner.class)
public class BIJUnityTest {

    private MainActivity activity;
    private BIJUnity bij;

    @Before
    public void startGame() throws Exception {
        // A new activity per test, so started-activity queues and shadows start empty.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bij = UnityMessages.newBIJUnity(activity);
    }

    /** Runs a call the way Unity does, off the UI thread, while the UI thread keeps running. */
    private <T> T offUiThread(java.util.concurrent.Callable<T> call) throws Exception {
        // One-element arrays let the lambda hand its result or exception back to this thread.
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        thread.start();
        // The test thread is the main looper, so it must keep idling while it waits; otherwise a
        // call that posts to the UI thread and waits for the answer would never finish. join(5)
        // limits each wait between idles.
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(5);
        }
        // The call's exception is rethrown here, so the test fails with it rather than with a null
        // result.
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    @Test
    public void setupInstallsCrashHandlerAndCallsBack() {
        // The previous default handler is restored in finally, so later tests keep the runner's
        // handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn[0] = ex);
        try {
            assertTrue(bij.setup("GameObject", "OnSetup"));
            // setup installs the BIJUnity object itself as the process default handler.
            assertSame(bij, Thread.getDefaultUncaughtExceptionHandler());
            assertTrue(UnityMessages.all().contains("GameObject.OnSetup()"));
            // The app still crashes: the exception goes on to the handler that setup replaced.
            IllegalStateException uncaught = new IllegalStateException("uncaught");
            bij.uncaughtException(Thread.currentThread(), uncaught);
            assertSame(uncaught, passedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void crashTestThrowsAndHandlerRethrowsOnlyAfterIt() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // The flag is static, so it is reset before the test and again in finally.
            BIJUnity.dummyCrash = false;
            // With the flag false this call must return without throwing.
            bij.uncaughtException(Thread.currentThread(), new IllegalStateException("logged only"));
            try {
                bij.throwRuntimeException();
                fail("the crash test must throw");
            } catch (Exception expected) {
                assertTrue(expected.getMessage().startsWith("BIJUnity_throwRuntimeException"));
            }
            // Throwing the crash test also sets the flag, which changes how the handler behaves
            // next.
            assertTrue(BIJUnity.dummyCrash);
            try {
                bij.uncaughtException(Thread.currentThread(), new IllegalStateException("x"));
                fail("with dummyCrash the handler rethrows");
            } catch (RuntimeException expected) {
                assertTrue(expected.getCause() instanceof IllegalStateException);
            }
        } finally {
            BIJUnity.dummyCrash = false;
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void localeAndCountryCodes() {
        // Language and country come from the JVM default locale; the mobile country code comes
        // from the telephony network ISO and keeps the case it was given.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("ja", bij.getLanguageCode());
        assertEquals("JP", bij.getCountryCode());
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("jp");
        assertEquals("jp", bij.getMobileCountryCode());
    }

    @Test
    public void freeStorageInBytesAndAgainstKiBThreshold() {
        File dir = activity.getCacheDir();
        // The path reports 1000 free and 1000 available blocks at the shadow's 4096-byte block
        // size: 1000 × 4096 = 4,096,000 bytes. That is exactly 4000 KiB, so a threshold of 4000
        // passes and 4001 fails. An unknown path gives 0.
        ShadowStatFs.registerStats(dir, 2000, 1000, 1000);
        assertEquals(1000 * 4096.0, bij.getFreeDiskSpace(dir.getAbsolutePath()), 0.0);
        assertEquals(0.0, bij.getFreeDiskSpace("/no/such/dir"), 0.0);
        assertEquals(1, SavePhotoPlugin.IsAvailableStrage(dir.getAbsolutePath(), 4000));
        assertEquals(0, SavePhotoPlugin.IsAvailableStrage(dir.getAbsolutePath(), 4001));
        assertEquals(1, NativeHelper.IsAvailableStrage(dir.getAbsolutePath(), 4000));
        assertEquals(0, NativeHelper.IsAvailableStrage(dir.getAbsolutePath(), 4001));
    }

    @Test
    public void clipboardRoundTripBlocksOnTheUiThread() throws Exception {
        // The setter and the getter both run off the UI thread and must finish while the UI thread
        // only runs through idling.
        offUiThread(() -> {
            bij.setClipboardText("copied text");
            return null;
        });
        assertEquals("copied text", offUiThread(() -> bij.getClipboardText()));
    }

    @Test
    public void rotationIsAvailableOnlyWithAutoRotate() throws Exception {
        // 1 turns auto-rotate on and 0 turns it off; with it off the orientation also counts as
        // locked.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertTrue(offUiThread(() -> bij.isAvailableRotation()));
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertFalse(offUiThread(() -> bij.isAvailableRotation()));
        assertTrue(OrientationUtils.isLockedOrientaton(activity));
    }

    @Test
    public void identifiers() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE the device id is null even though the shadow has one.
        shadowOf(tm).setDeviceId("356938035643809");
        assertNull(bij.getDeviceId());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("356938035643809", bij.getDeviceId());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("AA:BB:CC:00:11:22");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("AA:BB:CC:00:11:22", bij.getMacAddress());
        // The unique id is the MD5 of the MAC in lower case followed by a fixed string.
        assertEquals(BIJUnity.md5("aa:bb:cc:00:11:22empi|.opqjb4f"), bij.getOriginalUniqueId());

        // The Android ID is read back from Settings.Secure unchanged.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", bij.getAndroidID());
    }

    @Test
    public void vibrateRunsTheVibrator() {
        // The shadow records the duration passed to the vibrator.
        bij.vibrate(300);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void memoryStatsAreLoggedUnderTheGivenTagUntilUnregistered() throws Exception {
        // showMemoryStats logs once, under a fixed tag.
        bij.showMemoryStats();
        assertFalse(ShadowLog.getLogsForTag("BIJ_MM").isEmpty());
        bij.registerMemoryStats("MemTag", 10);
        long end = System.currentTimeMillis() + 3000;
        // Waits up to 3 seconds for at least two lines under the given tag, without idling the
        // main looper, so the periodic sampling runs on its own.
        while (ShadowLog.getLogsForTag("MemTag").size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        bij.unregisterMemoryStats();
        int lines = ShadowLog.getLogsForTag("MemTag").size();
        assertTrue(lines >= 2);
        // Each line carries five tab-separated fields.
        assertEquals(5, ShadowLog.getLogsForTag("MemTag").get(0).msg.split("\t").length);
        Thread.sleep(50);
        assertEquals(lines, ShadowLog.getLogsForTag("MemTag").size());
    }

    @Test
    public void diagnosticsFollowBatteryBroadcastsWhileRegistered() {
        // The idle runs anything the registration posts to the main looper before the first
        // broadcast arrives.
        bij.registerDiagnostic(10);
        shadowOf(Looper.getMainLooper()).idle();
        // A level of 57 with no scale extra reads back as 0.57, and the signal type stays 0 with
        // no network set up.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.57f, bij.getBatteryPower(), 0.0001f);
        assertEquals(0, bij.getSignalType());
        bij.unregisterDiagnostic();
        shadowOf(Looper.getMainLooper()).idle();
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 12));
        shadowOf(Looper.getMainLooper()).idle();
        // After unregistering, the level-12 broadcast is ignored and the last value stays.
        assertEquals(0.57f, bij.getBatteryPower(), 0.0001f);
    }

    @Test
    public void appInfoAndRunningAnotherPackage() throws Exception {
        // Name, label and version come from the test build's manifest and resources.
        assertEquals("com.norvevan.snoopyDrops", bij.getPackageName());
        assertEquals("BIJUnity Plugin", bij.getApplicationName());
        assertEquals("1.0", bij.getPackageVersion());
        assertTrue(bij.checkInstalledPackage("com.norvevan.snoopyDrops"));
        assertFalse(bij.checkInstalledPackage("com.example.absent"));

        // Another game, installed with its launcher activity; a device checks that it exists.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, new IntentFilter(Intent.ACTION_MAIN));
        // With an activity name, the explicit component is started.
        assertTrue(bij.runInstalledPackage("com.example.game", "com.example.game.Main"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.game.Main", started.getComponent().getClassName());
        // Without an activity name the package needs a launch intent.
        assertFalse(bij.runInstalledPackage("com.example.absent", ""));
    }

    @Test
    public void remoteNotificationSwitchIsStored() {
        bij.enableRemoteNotification(true);
        assertTrue(bij.isEnableRemoteNotification());
        bij.enableRemoteNotification(false);
        assertFalse(bij.isEnableRemoteNotification());
    }

    @Test
    public void storePagesAndMissingAppsFallBackToTheStore() {
        // The store page is a market URI carrying the package id.
        assertTrue(bij.snsInvokeFacebookStore());
        assertEquals(Uri.parse("market://details?id=com.facebook.katana"), shadowOf(activity).getNextStartedActivity().getData());

        // Only the store can open links now: Twitter is not installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.twitter.android"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        // Sharing directly fails without the app installed; the store variant opens the app's
        // store page instead.
        assertFalse(bij.snsInvokeTwitterWithMessage("", "hi", ""));
        assertTrue(bij.snsInvokeTwitterOrStoreWithMessage("", "hi", ""));
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void shareIntentsCarryTextAndFileProviderImages() throws Exception {
        File image = new File(activity.getCacheDir(), "shot.png");
        // A three-byte file is enough: only the intent contents are checked.
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {1, 2, 3});
        }
        assertTrue(bij.snsInvokeMailWithMessageAndImage("Subject", "Body", "file://" + image.getAbsolutePath()));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.norvevan.bijunityplugin.fileprovider", stream.getAuthority());

        assertTrue(bij.snsInvokeFacebookWithImage("file://" + image.getAbsolutePath()));
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("image/*", facebook.getType());

        assertTrue(bij.snsInvokeLINEWithMessage("", "hello world", ""));
        // The message is URL-encoded into the path, so the space becomes "+".
        assertEquals("line://msg/text/hello+world", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(bij.snsInvokeSMSWithMessage("", "sms text", ""));
        assertEquals("sms text", shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));
        // A null message starts nothing and returns false.
        assertFalse(bij.snsInvokeLINEWithMessage("", null, ""));
    }

    @Test
    public void advertisingIdArrivesThroughTheGame() throws Exception {
        // Returns true at once; the id arrives later as a message, polled for up to 5 seconds.
        assertTrue(bij.acquireAdvertisingInfo("AdObject"));
        long end = System.currentTimeMillis() + 5000;
        String line = null;
        while (line == null && System.currentTimeMillis() < end) {
            for (String l : UnityMessages.all()) {
                if (l.startsWith("AdObject.OnAcquireAdvertisingInfo(")) {
                    line = l;
                }
            }
            Thread.sleep(10);
        }
        // The payload carries a 36-character id of lower-case hex digits and dashes, and an
        // Enabled flag.
        assertTrue(line, line.matches("AdObject\\.OnAcquireAdvertisingInfo\\(\\{ \"Id\":\"[0-9a-f-]{36}\", \"Enabled\":true \\}\\)"));
    }

    @Test
    public void applicationDetailsSettingsOpenThisApp() {
        bij.openApplicationDetailsSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.norvevan.snoopyDrops", settings.getDataString());
    }

    @Test
    public void photosAreCopiedToPicturesAndScanned() throws Exception {
        File image = new File(activity.getCacheDir(), "capture.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {9, 8, 7});
        }
        // The file is copied under its own name into the public Pictures directory, all three
        // bytes, and the copy's path is passed to the media scanner.
        assertTrue(bij.writeToPhotoAlbumAsync("file://" + image.getAbsolutePath(), "PhotoObject", "OnSaved"));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals(3, new File(pictures, "capture.png").length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(pictures, "capture.png").getAbsolutePath()));
        // A missing source file returns false.
        assertFalse(bij.writeToPhotoAlbumAsync("file:///no/such.png", "PhotoObject", "OnSaved"));

        // The static helper returns 1 for success and 0 for a missing file.
        assertEquals(1, SavePhotoPlugin.Init());
        assertEquals(1, SavePhotoPlugin.WriteImageToPhotoAlbum(image.getAbsolutePath()));
        assertEquals(0, SavePhotoPlugin.WriteImageToPhotoAlbum("/no/such.png"));
    }

    @Test
    public void crashReportingStartsAndItsTestCrashThrowsOnTheUiThread() {
        NativeHelper.InitCrashlytics(true);
        // The test crash is posted to the UI thread, so the exception only appears when the main
        // looper runs; that is why assertThrows wraps the idle.
        NativeHelper.TestCrash();
        assertThrows(RuntimeException.class, () -> shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)));
    }
}

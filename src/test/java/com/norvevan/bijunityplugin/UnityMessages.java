package com.norvevan.bijunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What reached the game's scripts: the UnitySendMessage lines the Unity stand-in logged. */
public final class UnityMessages {

    private UnityMessages() {
    }

    public static List<String> all() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * The game's first call in a new process: BIJUnity.getInstance(currentActivity). The
     * singleton, like FileProvider's cache of the app's directories, lives as long as the
     * process, while each test gets new directories: both start anew.
     */
    public static BIJUnity newBIJUnity(android.app.Activity activity) throws ReflectiveOperationException {
        java.lang.reflect.Field instance = BIJUnity.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        java.lang.reflect.Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        return BIJUnity.getInstance(activity);
    }

    /** Waits, running the main looper, until a line equal to {@code expected} arrives. */
    public static boolean await(String expected, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (all().contains(expected)) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}

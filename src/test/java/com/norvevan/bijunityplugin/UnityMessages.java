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

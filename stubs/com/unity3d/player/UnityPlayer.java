/*
 * Stand-in for Unity's Java player class (com.unity3d.player.UnityPlayer), which the Unity engine
 * ships with a game. Only what the plug-in uses: the current activity and UnitySendMessage, which
 * here logs one line per message so that a run or a test sees what reaches the game's scripts.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static final String LOG_TAG = "UnitySendMessage";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, gameObject + "." + method + "(" + message + ")");
    }
}

/*
 * Stand-in for the Unity player activity (com.prime31.UnityPlayerActivity) that hosts the game:
 * a plain Activity here, as no Unity engine runs on these machines.
 */
package com.prime31;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}

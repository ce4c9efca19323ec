package com.norvevan.bijunityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

/**
  * A number of useful orientation-related functions.
  */
public class OrientationUtils {

	private OrientationUtils() {
		//default constructor to suppress creation
	}
	
	/**
	 * Locks the orientation of the specified Activity to landscape mode.
	 * @param act the Activity whose orientation to lock
	 */
	public static void lockOrientationLandscape(Activity act) {
		act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * Locks the orientation of the specified Activity to portrait mode.
	 * @param act the Activity whose orientation to lock
	 */
	public static void lockOrientationPortrait(Activity act) {
		act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
    
    /**
     * Locks the orientation of the specified Activity to the current rotation. For example, if the
     * device is in portrait mode, this will lock the Activity into portrait mode. If the device is
     * upside-down portrait, the Activity will lock into reverse-portrait mode.
     *
     * @param act the Activity whose orientation to lock
     */
    public static void lockOrientation(Activity act) {
        Configuration config = act.getResources().getConfiguration();
        // Rotation is measured from the device's natural orientation.
        int rotation = ((WindowManager) act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int landscape, reverseLandscape, portrait, reversePortrait;
        // The reverse constants are only used above API 8; at or below it, reverse rotations map
        // to plain landscape or portrait.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            landscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            portrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            reverseLandscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            reversePortrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            reverseLandscape = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            landscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            //
            reversePortrait = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            portrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        switch (rotation) {
        case Surface.ROTATION_180:
        case Surface.ROTATION_270:  // 180 and 270 are 'reverse' orientations
            // An orientation that is neither portrait nor landscape leaves the request unchanged,
            // as in the branch below.
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                act.setRequestedOrientation(reversePortrait);
            } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                act.setRequestedOrientation(reverseLandscape);
            }
            break;
        case Surface.ROTATION_0:
        case Surface.ROTATION_90:
            // On a natural-landscape device, ROTATION_90 in portrait locks to plain portrait.
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                act.setRequestedOrientation(portrait);
            } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                act.setRequestedOrientation(landscape);
            }
            break;
        }
    }

	
	/**
	 * Removes the orientation lock - i.e., the Activity follows the user's preferred orientation again.
	 * @param act the Activity whose orientation to unlock
	 */
	public static void unlockOrientation(Activity act) {
		// Follows the user's rotation preference.
		act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
	
	/**
	 * Checks whether the device has locked orientation in response to the accelerometer sensor.
	 * @param act an Activity
	 * @return true if the device has accelerometer rotation disabled or the setting is missing, or false otherwise
	 */
	public static boolean isLockedOrientaton(Activity act) {

        boolean isRotationEnabled = false;
        try {
            // Reads the auto-rotate setting; a missing setting counts as locked.
            isRotationEnabled = Settings.System.getInt(act.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION) == 1;
        } catch (Settings.SettingNotFoundException e) {
        }
        return !isRotationEnabled;
    }
}

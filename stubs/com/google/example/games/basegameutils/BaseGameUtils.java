/*
 * Stand-in for BaseGameUtils of Google's sample sign-in helper (basegameutils): resolving a
 * failed connection to Play services.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

public final class BaseGameUtils {

    private BaseGameUtils() {
    }

    /**
     * Starts the failure's resolution, whose result comes back to the activity under requestCode,
     * and returns true. Without one it shows an error dialog (the fallback message when Play
     * services offer none for the error) and returns false; a resolution that cannot start
     * reconnects and returns false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                client.connect();
                return false;
            }
        }
        int errorCode = result.getErrorCode();
        if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode).show();
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage(fallbackErrorMessage)
                    .setNeutralButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
        return false;
    }
}

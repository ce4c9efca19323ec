/*
 * Stand-in for BaseGameUtils of Google's sample sign-in helper (basegameutils), written from its
 * one caller, GooglePlayGameServicesPlugin. The GoogleApiClient stand-in always connects, so no
 * failure here has a fix to start: the caller's fallback message is all there is to show.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class BaseGameUtils {

    private BaseGameUtils() {
    }

    /** Shows fallbackErrorMessage in a dialog and returns false: nothing was started to fix the failure. */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        new AlertDialog.Builder(activity)
                .setMessage(fallbackErrorMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return false;
    }
}

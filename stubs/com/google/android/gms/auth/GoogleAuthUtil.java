/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil: OAuth access
 * tokens of the device's account, one per install and scope string ("oauth2:" and the scopes).
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

import standin.DeviceAccount;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (scope.trim().equals("oauth2:")) {
            throw new GoogleAuthException("no scope asked for");
        }
        return DeviceAccount.token(context, scope);
    }
}

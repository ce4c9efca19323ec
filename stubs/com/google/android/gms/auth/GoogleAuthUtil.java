/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil: OAuth access
 * tokens of the device's account. A token is made per install and scope string; every scope asked
 * for must have been granted to the app (by a client connected with it) or the user is asked first.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.internal.DeviceAccount;

import java.io.IOException;

public final class GoogleAuthUtil {

    private static final String OAUTH2 = "oauth2:";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || !accountName.equals(DeviceAccount.name(context))) {
            throw new GoogleAuthException("BadUsername");
        }
        if (scope == null || !scope.startsWith(OAUTH2) || scope.trim().length() == OAUTH2.length()) {
            throw new GoogleAuthException("Unknown scope: " + scope);
        }
        for (String s : scope.substring(OAUTH2.length()).trim().split(" +")) {
            if (!DeviceAccount.isGranted(context, s)) {
                throw new UserRecoverableAuthException("NeedPermission",
                        new Intent("com.google.android.gms.auth.GRANT_SCOPES")
                                .setPackage("com.google.android.gms")
                                .putExtra("account", accountName)
                                .putExtra("scope", scope));
            }
        }
        return DeviceAccount.token(context, scope);
    }
}

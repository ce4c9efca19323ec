/*
 * Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException: a
 * token request that needs the user's consent first; the intent asks for it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return new Intent(mIntent);
    }
}

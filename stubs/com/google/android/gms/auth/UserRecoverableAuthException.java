/*
 * Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException: a
 * token request that needs the user first. The account here needs nobody's consent, so none is
 * ever made.
 */
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {

    private UserRecoverableAuthException() {
        super(null);
    }
}

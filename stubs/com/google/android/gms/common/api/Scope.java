/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Scope: an OAuth scope that
 * a GoogleApiClient asks the signed-in account for. The account here hands out a token for any
 * scope asked of GoogleAuthUtil, so a client keeps none.
 */
package com.google.android.gms.common.api;

public final class Scope {
}

/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api: one service (Games,
 * Plus) that a GoogleApiClient is built for. The stand-in client serves every one of them.
 */
package com.google.android.gms.common.api;

public final class Api {
}

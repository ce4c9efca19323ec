/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the outcome
 * of connecting to Play services. Here Play services are always there and every client connects,
 * so success is the only outcome anyone asks about.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}

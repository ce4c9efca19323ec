/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services are
 * present but need an update or to be enabled.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    private final int mConnectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}

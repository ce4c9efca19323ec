/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services are
 * missing and cannot be repaired. They are present here, so none is ever thrown.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}

/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services are
 * present but need an update or to be enabled. They are current here, so none is ever thrown.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}

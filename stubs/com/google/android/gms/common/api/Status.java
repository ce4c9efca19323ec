/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Status: the status code of
 * a Play services call; 0 is success.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {

    public static final int SUCCESS = 0;

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == SUCCESS;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + "}";
    }
}

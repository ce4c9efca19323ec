/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: the answer
 * of a Play services call, handed to its callback on the main looper as the client does. The
 * answers here are known when the call is made, so the timeout never runs out.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback, long time, TimeUnit units) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}

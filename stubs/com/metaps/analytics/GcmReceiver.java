/*
 * Stand-in for the analytics SDK's GCM receiver (com.metaps.analytics.GcmReceiver), to which
 * HybridGCMBroadcastReceiver hands the push messages that are not its own. It only logs them.
 */
package com.metaps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GcmReceiver extends BroadcastReceiver {

    public static final String LOG_TAG = "MetapsGcmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOG_TAG, "received " + intent.getExtras());
    }
}

/*
 * Routes an incoming GCM broadcast either to another receiver or to GCMIntentService. A message
 * with a message type that GCMMessage does not mark as signed goes to a receiver class loaded by
 * name. Everything else is retargeted to GCMIntentService under a wake lock.
 */
package com.norvevan.bijunityplugin.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class HybridGCMBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * Shares the service's log tag, so the receiver and the service log under one filter.
     */
    private static final String TAG = "GCMIntentService";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "HybridGCMBroadcastReceiver.onReceive");
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String messageType = gcm.getMessageType(intent);
            Log.i(TAG, ">>> messageType: " + messageType);
            GCMMessage gcmMessage = GCMMessage.deserialize(extras);

            // Unsigned payloads with a message type go to a receiver created by reflection, which
            // handles the intent itself. Returning here skips the service and the result code. If
            // the class cannot be loaded, the Throwable catch logs it and the broadcast goes no
            // further.
            if (messageType != null && !"".equals(messageType) && !gcmMessage.isSigned()) {
                // 他社向けのGCM
                String className = "com.metaps.analytics.GcmReceiver";
                Log.i(TAG, ">>> className: " + className);
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(
                        className).newInstance();
                receiver.onReceive(context, intent);
                return;
            }
            Log.i(TAG, ">>> bij_notify");
            // Marker extra telling GCMIntentService to release the wake lock through this class.
            intent.putExtra("HybridGCMBroadcastReceiver", HybridGCMBroadcastReceiver.class.getName());
            ComponentName comp = new ComponentName(context.getPackageName(),
                    GCMIntentService.class.getName());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));
            setResultCode(Activity.RESULT_OK);
        } catch (Throwable e) {
            Log.w(TAG, "HybridGCMBroadcastReceiver failed.", e);
        }
    }
}

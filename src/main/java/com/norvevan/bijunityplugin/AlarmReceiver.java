/*
 * Broadcast receiver that logs its start and end and passes the received context and intent to
 * BIJUnity.consumeLocalNotification.
 */
package com.norvevan.bijunityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	 private static final String LOG_TAG = "bijunityplugin";
	 
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(LOG_TAG, "### AlarmReceiver.onReceive START");
    	BIJUnity.consumeLocalNotification(context, intent);
    	Log.i(LOG_TAG, "### AlarmReceiver.onReceive E N D");
	}

}

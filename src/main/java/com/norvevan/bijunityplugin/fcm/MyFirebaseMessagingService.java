/*
 * Receives Firebase messaging callbacks and passes them to FCMUtil: each incoming message is
 * logged and checked for the remote config update topic, and each new token is saved as the
 * registration ID.
 */
package com.norvevan.bijunityplugin.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    private static final int NOTIFICATION_ID = 1;

    public MyFirebaseMessagingService(){
        Log.d(TAG, "MyFirebaseMessagingService started.");
    }
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived : From: " + remoteMessage.getFrom());
        Log.d(TAG, "    Data: " + remoteMessage.getData().toString());
        // getNotification() is null for data-only messages, hence the check before toString().
        Log.d(TAG, "    Notification = " + (remoteMessage.getNotification() != null ? remoteMessage.getNotification().toString() : ""));

        FCMUtil.checkReceivedDataMessage(this, remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken : " + token);

        // Stores the token under registration_id in the "FCM" preferences, where getRegistrationId
        // reads it.
        FCMUtil.setRegistrationId(this.getApplicationContext(), token);
    }
}

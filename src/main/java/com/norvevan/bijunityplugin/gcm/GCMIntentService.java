/*
 * Turns an incoming GCM push into a status-bar notification and, when allowed, a dialog activity.
 * A wakeful receiver starts the service, and onHandleIntent reads the message type. For data
 * messages it hands the extras to postNotification, then releases the wake lock of whichever
 * receiver started it. postNotification decodes a GCMMessage and checks its force flag and the
 * GCMUtil settings. It then posts the notification through sendNotification and may launch
 * AlertDialogActivity. sendNotification fetches an optional picture over HTTP through
 * getHTTPConnectionInputStream, downsampling it, and falls back to a text-only notification.
 */
package com.norvevan.bijunityplugin.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norvevan.bijunityplugin.MainActivity;
import com.norvevan.bijunityplugin.PluginDefaults;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GCMのIntentを処理します。
 */
public class GCMIntentService extends IntentService {

    /**
     * Fixed id, so each new notification replaces the one still shown rather than stacking beside
     * it.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = "GCMIntentService";

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public GCMIntentService() {
        super(TAG);
        Log.i(TAG, "GCMIntentService started.");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Only MESSAGE_TYPE_MESSAGE
     * with non-empty extras gets posted; send errors and deleted messages fall through to the
     * release step.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        Log.i(TAG, "GCMIntentService : " + messageType);
        if (!extras.isEmpty()) {
            // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Send errors and deleted messages
             * are ignored; only received GCM messages are handled.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Received: " + extras.toString());

                // Failures are logged and swallowed so the wake-lock release below still runs.
                try {
                    postNotification(extras);
                } catch (Exception e) {
                    Log.e(TAG, "postNotification failed.", e);
                }
            }
        }
        // HybridGCMBroadcastReceiver adds this extra before starting the service, so its presence
        // picks which receiver's completeWakefulIntent releases the wake lock; this runs on every
        // path that does not throw, including empty extras.
        if (extras.containsKey("HybridGCMBroadcastReceiver")) {
            Log.i(TAG, "release HybridGCMBroadcastReceiver: " + extras.getCharSequence("HybridGCMBroadcastReceiver"));
            HybridGCMBroadcastReceiver.completeWakefulIntent(intent);
        } else {
            Log.i(TAG, "release GCMBroadcastReceiver");
            GCMBroadcastReceiver.completeWakefulIntent(intent);
        }

    }

    /**
     * Uses GCMUtil.getDisplayDialog as the general notification switch; any exception counts as
     * disabled.
     */
    private boolean isNotificationEnable() {
        try {
            return GCMUtil.getDisplayDialog(getApplicationContext());
        } catch (Exception e) {
            Log.w(TAG, "Remote Notification falg unknown.", e);
        }
        return false;
    }

    /**
     * True only when notifications are enabled and GCMUtil.getAppRunning reports false; an
     * exception counts as false.
     */
    private boolean isDisplayDialog() {
        try {
            if (isNotificationEnable()) {
                return !GCMUtil.getAppRunning(getApplicationContext());
            }
        } catch (Exception e) {
            Log.w(TAG, "Remote Notification dialog unknown.", e);
        }
        return false;
    }

    /**
     * The notification is attempted first and its failure is only logged, so the dialog step still
     * runs. A true force flag bypasses both settings checks, so both a notification and a dialog
     * are attempted.
     */
    private void postNotification(Bundle extras) throws Exception {
        // 通知の内容を復元
        GCMMessage gcmMessage = GCMMessage.deserialize(extras);
        Log.i(TAG, ">>> " + gcmMessage);
        boolean forceFlag = gcmMessage.isForce();
        Log.i(TAG, "Remote Notification force: " + forceFlag);
        boolean enable = forceFlag || isNotificationEnable();    // 通常の通知設定
        Log.i(TAG, "Remote Notification enable: " + enable);
        if (!enable) {
            return;
        }

        try {
            // ローカル通知を表示
            sendNotification(gcmMessage.getMessage(), gcmMessage.getTitle(), gcmMessage.getUrl());
        } catch (Exception e) {
            Log.i(TAG, "Remote Notification schedule failed.", e);
        }

        boolean displayDialog = forceFlag || isDisplayDialog();    // アプリ実行中の通知設定
        Log.i(TAG, "Remote Notification display dialog: " + displayDialog);
        if (displayDialog) {
            // ダイアログ表示
            Intent alertDialogIntent = new Intent(this, AlertDialogActivity.class);
            // NEW_TASK is needed to start an activity from a service context; NO_HISTORY keeps the
            // dialog off the back stack once the user leaves it.
            alertDialogIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            gcmMessage.serialize(alertDialogIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras with this message, so the dialog shows the latest push.
            PendingIntent displayPending = PendingIntent.getActivity(this, 0,
                    alertDialogIntent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
            try {
                Log.i(TAG, "Remote Notification dialog: " + displayPending.toString());
                displayPending.send();
            } catch (Exception e) {
                Log.e(TAG, "Remote Notification dialog failed.", e);
            }
        }
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg, String title, String url) {
        // An empty pushed title falls back to the default title from PluginDefaults; tapping the
        // notification opens MainActivity.
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        if (title == null || "".equals(title)) {
            title = PluginDefaults.getInstance(this).getTitle();
        }
        int icon = PluginDefaults.getResourceIdentifier(this, "notify_icon", PluginDefaults.Type.DRAWABLE);

        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), PluginDefaults.getInstance(this).getAppLargeIconRes());
        Log.i(TAG, "sendNotification: " + icon);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(msg);

        Bitmap bitmap = null;
        InputStream is = null;
        // Two passes over the URL: the first decodes only the bounds to pick a sample size, the
        // second downloads again because the first stream has already been consumed.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            is = getHTTPConnectionInputStream(url);
            BitmapFactory.decodeStream(is, null, options);
            int width = options.outWidth;
            int height = options.outHeight;
            int sampleSize = 1;
            // Halves while both halved sides stay at least 180 pixels, giving a power of two; e.g.
            // 800x600 becomes 400x300 with sampleSize 2, then 200x150 fails the test, so the
            // bitmap decodes at about 400x300.
            while (width / 2 >= 180 && height / 2 >= 180) {
                width = width / 2;
                height = height / 2;
                sampleSize = sampleSize * 2;
            }
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Log.i(TAG, "sample size: " + sampleSize);
            // With an empty URL or a failed connection the stream is null, and the null stream
            // ends in an exception caught below, leaving bitmap null.
            is.close();
            is = getHTTPConnectionInputStream(url);
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            // 画像が取得できない場合はテキストのみで通知する
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        Notification notification;
        // With a picture the expanded view uses BigPictureStyle plus the app's large icon;
        // otherwise BigTextStyle lets a long message expand.
        if (bitmap != null) {
            // 通常通知は、大きい画像が含まれている場合、大きな画像を
            // 見せるように工夫する
            Log.i(TAG, "GCM image[" + bitmap.getWidth() + "," + bitmap.getHeight() + "]");
            mBuilder.setContentIntent(contentIntent);
            NotificationCompat.BigPictureStyle big =
                    new NotificationCompat.BigPictureStyle(mBuilder)
                    .bigPicture(bitmap)
                    .bigLargeIcon(largeIcon)
                    .setBigContentTitle(title)
                    .setSummaryText(msg);
            notification = big.build();
        } else {
            mBuilder.setContentIntent(contentIntent);
            NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle(mBuilder).bigText(msg);
            notification = big.build();
        }
        Log.i(TAG, "Local Notification send: " + notification.toString() + " on " + NOTIFICATION_ID);

        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Returns null instead of throwing for an empty URL or any connection error. Uses 30-second
     * connect and read timeouts and follows redirects; the caller must close the stream.
     */
    private InputStream getHTTPConnectionInputStream(String urlString) {
        try {
            if(urlString == null || "".equals(urlString)){
                return null;
            }
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setInstanceFollowRedirects(true);
            return conn.getInputStream();
        } catch (Exception e) {
            Log.w(TAG, "connect to background image failed: " + urlString, e);
        }
        return null;
    }
}

/*
 * Creates notification channels on API 26 (O) and later, and builds notifications that share the
 * same defaults: title, text, default sound and vibration, a small icon, a tap intent and
 * auto-cancel. Callers first register a channel with createChannel or createDefaultChannel, then
 * pass that channel's ID to createNotification. Below O, channel creation is skipped and still
 * reports success. createNotificationCompat builds the same content through the support-library
 * builder, and BigTextStyle adds expanded text to a platform builder.
 */
package com.norvevan.bijunityplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {
    private static final String LOG_TAG = "NotificationHelper";
    
    //デフォルトチャネルID
    private static final String DEFAULT_CHANNEL = "default";

    /**
     * デフォルトのNotification ChannelIDを取得します
     * @return Notification Channel ID
     */
    public static String getDefaultChannel() {return DEFAULT_CHANNEL;}
    
    /**
     * デフォルトのNotification Channelを作成します
     * @param context
     * @return 作成が完了したらtrue
     */
    public static boolean createDefaultChannel(Context context) {
        // The default channel is registered under the ID returned by getDefaultChannel, so
        // notifications built with that ID go into it.
        return createChannel(context, getDefaultChannel(), "通知1");
    }

    /**
     * Notification Channelを作成します
     * @param context
     * @param id ID 一意になるように
     * @param name 作成するNotification Channelのタイトル
     * @return 作成に成功したらtrue
     */
    public static boolean createChannel(Context context, String id, String name) {
        Log.i(LOG_TAG, "createChannel");

        // Channels exist only from API 26, so below that there is nothing to register and the call
        // reports success.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            Log.i(LOG_TAG, "createChannel : android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O");
            return true;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // getSystemService can return null, and the caller then gets false with no channel
        // created.
        if (manager == null) {
            Log.i(LOG_TAG, "createChannel : manager==null");
            return false;
        }

        /**
         * 既に登録済みの場合は再登録しない
         */
        if (manager.getNotificationChannel(id) == null) {
            Log.i(LOG_TAG, "createChannel : manager.getNotificationChannel(id)==null");
            // Importance is fixed at IMPORTANCE_DEFAULT. An existing channel is never touched, so
            // calling again with the same ID but a different name does not rename it.
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        // Returns true both when the channel was just created and when it already existed.
        return true;
    }

    /**
     * AndroidO以上の通知のソリューション。
     * @param context
     * @param chanelID
     * @param title
     * @param text
     * @param smallIcon
     * @param when
     * @param intent
     * @return builder
     */
    public static Notification.Builder createNotification(Context context, String chanelID, String title, String text, int smallIcon, long when, PendingIntent intent) {
        Notification.Builder builder = null;

        // On O and later the builder is bound to chanelID. Below O the ID is ignored and the
        // single-argument constructor is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, chanelID);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.
                setContentTitle(title).
                setContentText(text).
                setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).
                setSmallIcon(smallIcon).
                setContentIntent(intent).
                setAutoCancel(true);

        // A zero when leaves the builder's own timestamp in place. Any other value, such as an
        // epoch time in milliseconds, becomes the shown time.
        if (when != 0)
            builder.setWhen(when);

        return builder;
    }

    /**
     * AndoroidO未満の通知のソリューション。
     * @param context
     * @param title
     * @param text
     * @param smallIcon
     * @param when
     * @param intent
     * @return builder
     */
    public static NotificationCompat.Builder createNotificationCompat(Context context, String title, String text, int smallIcon, long when, PendingIntent intent) {
        // Sets the same fields as createNotification, but no channel ID is given to this builder.
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setSmallIcon(smallIcon)
                .setContentIntent(intent);

        if (when != 0)
            builder.setWhen(when);

        return builder;
    }

    /**
     * 長文テキスト表示のスタイルを設定します
     * @param builder
     * @param text
     * @return 更新後のbuilder
     */
    public static Notification.Builder BigTextStyle(Notification.Builder builder, String text) {
        // A null builder is returned unchanged, so the call can be chained on a possibly null
        // result.
        if (builder != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(text));
        }
        return builder;
    }
}

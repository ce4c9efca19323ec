package com.norvevan.bijunityplugin.gcm;

import android.content.Context;

import com.norvevan.bijunityplugin.PluginDefaults;
import com.norvevan.bijunityplugin.fcm.FCMUtil;

/**
 * GCM registration id, sender id, app-running flag and the user's remote-notification switch.
 * The registration id and the switch are the ones FCMUtil keeps in its preferences.
 */
public class GCMUtil extends FCMUtil {

    private static final String PROPERTY_APP_RUNNING = "app_running";
    private static final String SENDER_ID_NAME = "gcm_sender_id";

    protected GCMUtil() {
        super();
    }

    public static void storeRegistrationId(Context context, String regId) {
        setRegistrationId(context, regId);
    }

    /**
     * @return the GCM sender id from the string resource gcm_sender_id, "" when none
     */
    public static String getSenderId(Context context) {
        return PluginDefaults.getString(context, SENDER_ID_NAME);
    }

    public static void setAppRunning(Context context, boolean running) {
        getFCMPreferences(context).edit().putBoolean(PROPERTY_APP_RUNNING, running).apply();
    }

    public static boolean getAppRunning(Context context) {
        return getFCMPreferences(context).getBoolean(PROPERTY_APP_RUNNING, false);
    }

    public static void setDisplayDialog(Context context, boolean enable) {
        getFCMPreferences(context).edit().putBoolean(PROPERTY_ENABLE_NOTIFICATION, enable).apply();
    }

    public static boolean getDisplayDialog(Context context) {
        return getEnableNotification(context);
    }
}

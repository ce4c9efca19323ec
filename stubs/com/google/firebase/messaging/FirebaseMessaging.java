/*
 * Stand-in for Firebase's messaging client (com.google.firebase.messaging.FirebaseMessaging). The
 * token is made once per install and kept in the stand-in's preferences until deleteToken(); a new
 * token is handed to the app's messaging service as the platform does (ACTION_NEW_TOKEN). Topics are
 * kept as a set; auto-init is on until the app turns it off, and remembered.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FirebaseMessaging {

    private static final String PREFS = "firebase_messaging";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOPICS = "topics";
    private static final String KEY_AUTO_INIT = "auto_init";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        String token = prefs().getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            token = android.util.Base64.encodeToString(bytes,
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
            prefs().edit().putString(KEY_TOKEN, token).apply();
            deliverNewToken(token);
        }
        return Task.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        prefs().edit().remove(KEY_TOKEN).apply();
        return Task.forResult(null);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        Set<String> topics = new HashSet<>(prefs().getStringSet(KEY_TOPICS, new HashSet<String>()));
        topics.add(topic);
        prefs().edit().putStringSet(KEY_TOPICS, topics).apply();
        return Task.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        Set<String> topics = new HashSet<>(prefs().getStringSet(KEY_TOPICS, new HashSet<String>()));
        topics.remove(topic);
        prefs().edit().putStringSet(KEY_TOPICS, topics).apply();
        return Task.forResult(null);
    }

    public boolean isAutoInitEnabled() {
        return prefs().getBoolean(KEY_AUTO_INIT, true);
    }

    public void setAutoInitEnabled(boolean enable) {
        prefs().edit().putBoolean(KEY_AUTO_INIT, enable).apply();
    }

    // Starts the app's service declared for com.google.firebase.MESSAGING_EVENT with the new token.
    private static void deliverNewToken(String token) {
        Context app = ActivityThread.currentApplication();
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(query, 0);
        if (services.isEmpty()) {
            return;
        }
        app.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .setClassName(app.getPackageName(), services.get(0).serviceInfo.name)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
    }

    // Firebase starts with the app; the stand-in takes the app's context from the process.
    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

/*
 * Stand-in for Firebase's installation-id client (com.google.firebase.installations.FirebaseInstallations).
 * The id is made once per install and kept in the stand-in's preferences until delete().
 */
package com.google.firebase.installations;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstallations {

    private static final String PREFS = "firebase_installations";
    private static final String KEY_ID = "id";
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getId() {
        String id = prefs().getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            prefs().edit().putString(KEY_ID, id).apply();
        }
        return Task.forResult(id);
    }

    public synchronized Task<Void> delete() {
        prefs().edit().remove(KEY_ID).apply();
        return Task.forResult(null);
    }

    // Firebase starts with the app; the stand-in takes the app's context from the process.
    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

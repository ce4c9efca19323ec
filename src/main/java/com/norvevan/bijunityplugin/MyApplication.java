/*
 * Application subclass whose only added work is forcing android.os.AsyncTask to load and
 * initialize by name before super.onCreate, ignoring any failure.
 */
package com.norvevan.bijunityplugin;

import android.app.Application;

public class MyApplication extends Application {

    private void FixNoClassDefFoundError81083()
    {
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onCreate()
    {
        // preload AsyncTask to avoid java.lang.NoClassDefFoundError: android.os.AsyncTask
        FixNoClassDefFoundError81083();
        super.onCreate();
    }
}

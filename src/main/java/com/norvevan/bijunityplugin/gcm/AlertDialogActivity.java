package com.norvevan.bijunityplugin.gcm;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

/**
 * Alert dialog activity
 *
 * Specifically used when required for creating a popup alert
 */
public class AlertDialogActivity extends FragmentActivity {

    private static final String LOG_TAG = "AlertDialogActivity";

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Log.i(LOG_TAG, "AlertDialogActivity onCreate 0");
        // A recreated activity gets its fragment back from savedState; only a new one makes it.
        if (savedState == null) {
            // The launching intent carries the serialized GCMMessage that the fragment reads.
            AlertDialogFragment frag = AlertDialogFragment.newInstance(this, getIntent());
            // Shown under the tag "alert_dialog" in this activity's fragment manager.
            frag.show(getSupportFragmentManager(), "alert_dialog");
        }
        Log.i(LOG_TAG, "AlertDialogActivity onCreate 1");
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "AlertDialogActivity onDestroy");
        super.onDestroy();
    }
}

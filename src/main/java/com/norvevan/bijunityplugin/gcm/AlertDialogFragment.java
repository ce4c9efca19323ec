/*
 * Shows a pushed message in an alert dialog that can appear over the lock screen and wake the
 * device. The message is read from the host activity's intent, either by newInstance or, for a
 * recreated fragment, in onAttach, and open() then takes a timed wake lock and sets window flags.
 * Empty title, OK or cancel texts fall back to PluginDefaults values. OK starts MainActivity and
 * cancel finishes the host; close() releases the wake lock from both buttons and from onDestroy.
 */
package com.norvevan.bijunityplugin.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.WindowManager;

import com.norvevan.bijunityplugin.MainActivity;
import com.norvevan.bijunityplugin.PluginDefaults;

public class AlertDialogFragment extends DialogFragment {
    /**
     * The tag matches the host activity's, so both classes log under one name.
     */
    private static final String LOG_TAG = "AlertDialogActivity";

    private Activity mActivity;
    private GCMMessage mMessage;

    /**
     * Guards replacing mWakelock in open() and releasing it in close().
     */
    private final Object mWakelockSync = new Object();
    private PowerManager.WakeLock mWakelock;
    private KeyguardManager.KeyguardLock mKeyguardlock;

    /**
     * open() runs at construction, or at attach for a recreated fragment. The wake lock and the
     * window flags are therefore set before the dialog is shown.
     */
    protected AlertDialogFragment(Activity activity, GCMMessage message) {
        mWakelock = null;
        mKeyguardlock = null;

        mActivity = activity;
        mMessage = message;

        open();
    }

    /**
     * The framework recreates the fragment through this constructor; onAttach then reads the
     * message from the host activity's intent.
     */
    public AlertDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mMessage is null only after the no-argument constructor, so a fragment built by
        // newInstance does not run open() a second time here.
        if (mMessage == null) {
            mActivity = activity;
            mMessage = GCMMessage.deserialize(activity.getIntent());
            open();
        }
    }

    public static AlertDialogFragment newInstance(Activity activity,
                                                  Intent intent) {
        GCMMessage message = GCMMessage.deserialize(intent);
        Log.i(LOG_TAG, "3>>> " + message);
        return new AlertDialogFragment(activity, message);
    }

    private void open() {
        if (mActivity == null)
            return;

        try {
            synchronized (mWakelockSync) {
                if (mWakelock != null && !mWakelock.isHeld())
                    mWakelock.release();

                // The tag is the app_name string plus "Wakelock"; without that resource it is just
                // "Wakelock".
                final String wakeLockTag = PluginDefaults.getInstance(mActivity).getAppName() + "Wakelock";

                // These flags turn the screen on at full brightness when the lock is acquired and
                // keep it on briefly after release.
                mWakelock = ((PowerManager) mActivity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, wakeLockTag);
                if (mWakelock != null) {
                    // With reference counting off, a single release() frees the lock no matter how
                    // often it was acquired.
                    mWakelock.setReferenceCounted(false);
                    // The 10000 ms timeout lets the lock expire on its own if no button or
                    // onDestroy releases it first.
                    mWakelock.acquire(10000);
                }
            }

            // Show the dialog over the lock screen and dismiss the keyguard
            mActivity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } catch (Throwable e) {
            // After a failure mWakelock is null, so close() finds nothing to release; a lock
            // acquired before the failure still ends at its timeout.
            Log.i(LOG_TAG, "Could not get wake lock.", e);
            mWakelock = null;
        }
    }

    private void close() {
        try {
            synchronized (mWakelockSync) {
                // Only a held lock is released; once the timeout has passed, isHeld is false and
                // this branch is skipped.
                if (mWakelock != null && mWakelock.isHeld()) {
                    mWakelock.release();
                    mWakelock = null;
                }
            }
        } catch (Throwable e) {
            Log.i(LOG_TAG, "Could not free wake lock.", e);
            mWakelock = null;
        }

        if (mKeyguardlock != null) {
            Log.i(LOG_TAG, "AlertDialogActivity onDestroy 2");
            try {
                mKeyguardlock.reenableKeyguard();
            } catch (Exception e) {}
            mKeyguardlock = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Log.w(LOG_TAG, "AlertDialogFragment onCreateDialog 0");

        // A dialog cannot be built without a message, so this fails fast instead of showing empty
        // text.
        if (mMessage == null) {
            throw new NullPointerException("AlertDialogFragment has no message.");
        }


        Log.w(LOG_TAG, "AlertDialogFragment onCreateDialog 1");

        // prepare the alert box text
        String title = mMessage.getTitle();
        // Empty texts fall back to PluginDefaults: the app name for the title, and for the buttons
        // the app's "ok"/"cancel" strings or the system defaults.
        if (title == null || "".equals(title)) title = PluginDefaults.getInstance(getActivity()).getTitle();

        String ok = mMessage.getOk();
        if (ok == null || "".equals(ok)) ok = PluginDefaults.getInstance(getActivity()).getOk();

        String cancel = mMessage.getCancel();
        if (cancel == null || "".equals(cancel)) cancel = PluginDefaults.getInstance(getActivity()).getCancel();

        String text = mMessage.getMessage();

        Log.i(LOG_TAG, ">>> " + text);

        // here's our alert box
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setIcon(PluginDefaults.getInstance(getActivity()).getAppIconRes())
                .setMessage(text)
                .setCancelable(false);


        // The dialog is not cancelable, so back and outside taps do not dismiss it; each button is
        // added only when its text is non-empty.
        if (ok != null && !"".equals(ok)) {
            builder.setPositiveButton(
                    ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The wake lock is released before MainActivity is launched.
                            close();

                            final Intent intent = new Intent();
                            intent.setClass(getActivity(), MainActivity.class);
                            // The flag starts MainActivity as a new task from this fragment's
                            // context.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
            );
        }
        if (cancel != null && !"".equals(cancel)) {
            builder.setNegativeButton(
                    cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            close();
                            // Finishing the host destroys this fragment, so onDestroy calls
                            // close() again; the nulled fields make that second call do nothing.
                            mActivity.finish();
                        }
                    }
            );
        }

        AlertDialog dlg = builder.create();

        Log.w(LOG_TAG, "AlertDialogFragment onCreateDialog 2");
        return dlg;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        close();

        Log.d(LOG_TAG, "AlertDialogFragment onDestroy");

        // The host activity only shows this dialog, so it is finished along with the fragment.
        getActivity().finish();
    }
}

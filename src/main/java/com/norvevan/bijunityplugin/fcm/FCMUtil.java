/*
 * Manages the Firebase Cloud Messaging token, the subscription to a single topic, and small flags
 * persisted in the "FCM" SharedPreferences file. Fetching a token leads to subscribing to the
 * topic, while disabling notifications unsubscribes. Both token fetch and deletion retry every 60
 * seconds on failure for as long as auto-init stays enabled. A message arriving from the topic
 * sets a stored flag that isNeedUpdateRemoteConfig reports until ResetNeedUpdateRemoteConfig
 * clears it. Several methods take their Context from UnityPlayer.currentActivity, so they need a
 * current activity.
 */
package com.norvevan.bijunityplugin.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

public class FCMUtil {
    /**
     * Preference key for the user's notification choice; an unset key reads as false.
     */
    public static final String PROPERTY_ENABLE_NOTIFICATION = "e_notifi";
    public static final String FCM_TOPIC_FIRRConfig_UpdateState = "FIRRConfig_UpdateState";
    private static final String LOG_TAG = "FCMUtil";
    /**
     * Preference key under which MyFirebaseMessagingService stores the token from onNewToken.
     */
    private static final String PROPERTY_REG_ID = "registration_id";

    protected FCMUtil() {
        super();
    }

    public static void Init() {
        GetTokenAsync();
    }

    private static void GetTokenAsync() {
        GetTokenAsyncDelay(0);
    }

    /**
     * Auto-init being off stops the attempt here, which also ends any chain of retries at its next
     * scheduled run.
     */
    private static void GetTokenAsyncDelay(final long delay) {
        if(!isEnabledFcm()) {
            return;
        }
        // A Handler created this way binds to the calling thread's Looper, so this must be called
        // from a thread that has one, and the runnable runs on that thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w(LOG_TAG, "GetTokenAsync Fetching FCM registration token failed", task.getException());
                                    // Retries after 60 * 1000 = 60000 ms, with no limit on the
                                    // number of attempts.
                                    GetTokenAsyncDelay(60 * 1000);
                                    return;
                                }
                                // Get new FCM registration token
                                String token = task.getResult();

                                // Log
                                Log.d(LOG_TAG, "GetTokenAsync FirebaseMessaging token=" + token);
                                // The token is only logged here; subscribing follows success so
                                // the topic is joined once a token exists.
                                SubscribeTopic();
                            }
                        });
            }
        }, delay);
    }

    public static void DeleteTokenAsync() {
        DeleteTokenAsync(0);
    }

    private static void DeleteTokenAsync(final long delay) {
        if(!isEnabledFcm()) {
            return;
        }
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FirebaseMessaging.getInstance().deleteToken()
                        .addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                if (!task.isSuccessful()) {
                                    Log.w(LOG_TAG, "DeleteTokenAsync failed", task.getException());
                                    // Same 60000 ms retry as the token fetch.
                                    DeleteTokenAsync( 60 * 1000);
                                    return;
                                }
                                Log.d(LOG_TAG, "DeleteTokenAsync Succeed");
                                // Clears the stored token with "" so getRegistrationId reports it
                                // as not found.
                                setRegistrationId(UnityPlayer.currentActivity.getApplicationContext(), "");
                            }
                        });
            }
        }, delay);
    }

    public static void SubscribeTopic() {
        Log.d(LOG_TAG, "SubscribeTopic");

        // The returned task is not observed, so no completion is logged here.
        FirebaseMessaging.getInstance().subscribeToTopic(FCM_TOPIC_FIRRConfig_UpdateState);
    }

    public static void UnSubscribeTopic() {
        Log.d(LOG_TAG, "UnSubscribeTopic");

        FirebaseMessaging.getInstance().unsubscribeFromTopic(FCM_TOPIC_FIRRConfig_UpdateState)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful()) {
                            Log.e(LOG_TAG, "UnSubscribeTopic : Error");
                        }
                        else {
                            Log.e(LOG_TAG, "UnSubscribeTopic : Success");
                        }
                    }
                });
    }

    /**
     * Returns the registration ID
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getFCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // A missing key and a stored "" both give "", matching the value DeleteTokenAsync writes.
        if (registrationId.isEmpty()) {
            Log.e(LOG_TAG, "Registration not found.");
            return "";
        }

        Log.e(LOG_TAG, "getRegistrationId:" + registrationId);
        return registrationId;
    }

    /**
     * Registers the registration ID
     */
    public static void setRegistrationId(Context context, String regId) {
        final SharedPreferences pref = getFCMPreferences(context);

        Log.e(LOG_TAG, "Saving regId");
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PROPERTY_REG_ID, regId);

        // apply() writes to disk asynchronously, so a read right after sees the new value from
        // memory.
        editor.apply();
    }

    public static SharedPreferences getFCMPreferences(Context context) {
        return context.getSharedPreferences(getPrefName(context), Context.MODE_PRIVATE);
    }

    public static boolean getEnableNotification(Context context) {
        return getFCMPreferences(context).getBoolean(PROPERTY_ENABLE_NOTIFICATION, false);
    }

    public static void setEnableNotification(Context context, boolean enable) {
        SharedPreferences.Editor editor = getFCMPreferences(context).edit();
        editor.putBoolean(PROPERTY_ENABLE_NOTIFICATION, enable);
        editor.apply();

        // The preference is saved first. Enabling then starts a token fetch, which is skipped when
        // auto-init is off, and disabling unsubscribes from the topic without deleting the token.
        setEnabledFcm(enable, context);
    }

    public static void checkReceivedDataMessage(Context context, RemoteMessage message) {
        String topic = message.getFrom();
        // A substring match on the sender, so a sender such as "/topics/" followed by the topic
        // name counts.
        if (!topic.contains(FCM_TOPIC_FIRRConfig_UpdateState))
            return;

        Log.e(LOG_TAG, "[RemoteConfig] Received Update topic!!");
        // Sets the flag that isNeedUpdateRemoteConfig reads; it stays true until
        // ResetNeedUpdateRemoteConfig, even across restarts.
        getFCMPreferences(context).edit().putBoolean(FCM_TOPIC_FIRRConfig_UpdateState, true).apply();
    }

    public static boolean isNeedUpdateRemoteConfig() {
        return getFCMPreferences(UnityPlayer.currentActivity.getApplicationContext()).getBoolean(FCM_TOPIC_FIRRConfig_UpdateState, false);
    }

    public static void ResetNeedUpdateRemoteConfig() {
        Log.e(LOG_TAG, "[RemoteConfig] Reset Need Update");
        getFCMPreferences(UnityPlayer.currentActivity.getApplicationContext()).edit().putBoolean(FCM_TOPIC_FIRRConfig_UpdateState, false).apply();
    }

    private static boolean isEnabledFcm() {
        // Auto-init is the switch that gates token fetch and deletion here.
        return FirebaseMessaging.getInstance().isAutoInitEnabled();
    }

    public static void setAutoInitEnabled(boolean enable) {
        FirebaseMessaging.getInstance().setAutoInitEnabled(enable);
    }
    public static boolean isAutoInitEnabled() {
        return FirebaseMessaging.getInstance().isAutoInitEnabled();
    }
    private static void setEnabledFcm(boolean enable, Context context) {
        if(enable){
            // enable messaging
            FCMUtil.GetTokenAsync();
        } else{
            // disable messaging
            FCMUtil.UnSubscribeTopic();
        }
    }

    // create installation ID
    public static void CreateInstanceID(){
        // The ID is only logged, not returned or stored.
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(
            new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        String instanceID = task.getResult();
                        Log.d("Installations",  "Installation ID: " + instanceID);
                    } else {
                        Log.e("Installations",  "Unable to get Installation ID");
                    }
                }
            });
    }

    public static void DeleteInstanceID(){
        // The result of the deletion is only logged.
        FirebaseInstallations.getInstance().delete().addOnCompleteListener(
            new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.d("Installations",  "Installation deleted");
                    } else {
                        Log.e("Installations",  "Unable to delete Installation");
                    }
                }
            });
    }

    /**
     * @return name of the shared preferences file used for FCM data.
     */
    protected static String getPrefName(Context context) {
        // The context is not used; the name is constant.
        return "FCM";
    }
}

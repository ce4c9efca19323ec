/*
 * Stand-in for GameHelper of Google's sample sign-in helper (basegameutils): keeps one
 * GoogleApiClient for the asked-for clients, connects it on start when told to, on a user's
 * sign-in, or after a resolution, and tells its listener how sign-in ended.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    public static final int CLIENT_PLUS = 0x02;

    /** Request code of a resolution started here; its result comes back through onActivityResult. */
    static final int RC_RESOLVE = 9001;

    private static final String TAG = "GameHelper";

    private Activity mActivity;
    private final int mRequestedClients;
    private GoogleApiClient mClient;
    private GameHelperListener mListener;
    private boolean mDebugLog;
    private boolean mConnectOnStart = true;
    private boolean mUserInitiated;
    private boolean mExpectingResolution;

    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
        mRequestedClients = clientsToUse;
    }

    public void setup(GameHelperListener listener) {
        if (mClient != null) {
            throw new IllegalStateException("GameHelper: setup called twice.");
        }
        mListener = listener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);
        if ((mRequestedClients & CLIENT_PLUS) != 0) {
            builder.addApi(Plus.API);
        }
        mClient = builder.build();
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public boolean isSignedIn() {
        return mClient != null && mClient.isConnected();
    }

    public void onStart(Activity activity) {
        mActivity = activity;
        debugLog("onStart: connectOnStart=" + mConnectOnStart);
        if (mConnectOnStart && !mClient.isConnected()) {
            mClient.connect();
        }
    }

    public void onStop() {
        debugLog("onStop");
        mClient.disconnect();
    }

    public void beginUserInitiatedSignIn() {
        if (mClient.isConnected()) {
            notifyListener(true);
            return;
        }
        mUserInitiated = true;
        mClient.connect();
    }

    /** After the user signs out, the helper no longer connects on start. */
    public void signOut() {
        debugLog("signOut");
        mConnectOnStart = false;
        mClient.disconnect();
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode != RC_RESOLVE) {
            return;
        }
        mExpectingResolution = false;
        if (responseCode == Activity.RESULT_OK) {
            mClient.connect();
        } else {
            notifyListener(false);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        debugLog("onConnected");
        mUserInitiated = false;
        notifyListener(true);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        debugLog("onConnectionFailed: " + result);
        if (mUserInitiated && !mExpectingResolution) {
            mUserInitiated = false;
            mExpectingResolution = BaseGameUtils.resolveConnectionFailure(
                    mActivity, mClient, result, RC_RESOLVE, unknownError());
            if (mExpectingResolution) {
                return;
            }
        }
        notifyListener(false);
    }

    private String unknownError() {
        int id = mActivity.getResources().getIdentifier("gamehelper_unknown_error", "string", mActivity.getPackageName());
        return id == 0 ? "An unknown error occurred." : mActivity.getString(id);
    }

    private void notifyListener(boolean success) {
        if (mListener == null) {
            return;
        }
        if (success) {
            mListener.onSignInSucceeded();
        } else {
            mListener.onSignInFailed();
        }
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}

/*
 * Stand-in for GameHelper of Google's sample sign-in helper (basegameutils), written from its one
 * caller, GooglePlusPlugin: builds a GoogleApiClient for Google+, connects it when the user signs
 * in and on start when told to or once the user has signed in (until signOut), and tells the
 * caller's listener how each connection ended.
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

    /** Hears whether signing in worked. */
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /** The Google+ client: the only one GooglePlusPlugin asks for, so the only one built. */
    public static final int CLIENT_PLUS = 0x02;

    private final Activity activity;
    private GoogleApiClient client;
    private GameHelperListener listener;
    private boolean connectOnStart;
    private boolean logging;

    public GameHelper(Activity activity, int clients) {
        this.activity = activity;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
        client = new GoogleApiClient.Builder(activity)
                .addApi(Plus.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public void enableDebugLog(boolean enabled) {
        logging = enabled;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    public boolean isSignedIn() {
        return client.isConnected();
    }

    public void onStart(Activity activity) {
        log("start, connect " + connectOnStart);
        if (connectOnStart) {
            client.connect();
        }
    }

    /** The connection ends while the activity is hidden. */
    public void onStop() {
        log("stop");
        client.disconnect();
    }

    /** The user signs in: from now on, until signOut, the helper also connects on every start. */
    public void beginUserInitiatedSignIn() {
        connectOnStart = true;
        if (client.isConnected()) {
            listener.onSignInSucceeded();
        } else {
            client.connect();
        }
    }

    /** Signed out, the helper no longer connects on start. */
    public void signOut() {
        log("sign-out");
        connectOnStart = false;
        client.disconnect();
    }

    /** The helper starts no screen of its own, so no result is meant for it. */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        log("connected");
        listener.onSignInSucceeded();
    }

    /** The client stand-in keeps a connection until it is told to end it: never called. */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        log("connection failed");
        listener.onSignInFailed();
    }

    private void log(String message) {
        if (logging) {
            Log.d("GameHelper", message);
        }
    }
}

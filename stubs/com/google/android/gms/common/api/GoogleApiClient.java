/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: the
 * connection of an app to Play services for some APIs and scopes. The device has Play services
 * and a signed-in account (DeviceAccount), so a connect succeeds: onConnected reaches every
 * registered callback on the main looper.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Ignores the Api, as addScope ignores the Scope; the real builder records both for the
         * connection to request.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(mContext);
            client.mCallbacks.addAll(mCallbacks);
            client.mFailedListeners.addAll(mFailedListeners);
            return client;
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mConnecting;
    private volatile boolean mConnected;

    private final Runnable mFinishConnect = new Runnable() {
        public void run() {
            mConnecting = false;
            mConnected = true;
            for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** What every API call checks first. */
    public void checkConnected() {
        if (!mConnected) {
            throw new IllegalStateException("the client has no connection");
        }
    }

    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        // This always succeeds on the main looper and never calls a failed listener, whereas a
        // real connect can fail and report a ConnectionResult.
        mHandler.post(mFinishConnect);
    }

    public void disconnect() {
        mHandler.removeCallbacks(mFinishConnect);
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
        return mCallbacks.contains(callbacks);
    }

    /**
     * Registering with an already connected client does not call onConnected here; the real client
     * calls it at once.
     */
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        if (!mCallbacks.contains(callbacks)) {
            mCallbacks.add(callbacks);
        }
    }

    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return mFailedListeners.contains(listener);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        if (!mFailedListeners.contains(listener)) {
            mFailedListeners.add(listener);
        }
    }
}

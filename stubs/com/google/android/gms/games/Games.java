/*
 * Stand-in for Google Play services' com.google.android.gms.games.Games: the entry point of the
 * Play Games client for the account signed in on the device.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import standin.DeviceAccount;

public final class Games {

    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope();
    public static final Players Players = new Players();
    public static final Achievements Achievements = new Achievements();

    private Games() {
    }

    public static PendingResult<Status> signOut(GoogleApiClient client) {
        client.checkConnected();
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    public static String getCurrentAccountName(GoogleApiClient client) {
        client.checkConnected();
        return DeviceAccount.name(client.getContext());
    }
}

/*
 * Stand-in for Google Play services' com.google.android.gms.games.Players (Games.Players): the
 * signed-in account's player, and player look-ups by id. Only that player is known here, so a
 * look-up of another id finds nobody.
 */
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import standin.DeviceAccount;

public final class Players {

    public static final class LoadPlayersResult implements Result {

        private final Status mStatus;
        private final PlayerBuffer mPlayers;

        LoadPlayersResult(Status status, PlayerBuffer players) {
            mStatus = status;
            mPlayers = players;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        public PlayerBuffer getPlayers() {
            return mPlayers;
        }

        @Override
        public String toString() {
            return "LoadPlayersResult{" + mStatus + ", count=" + mPlayers.getCount() + "}";
        }
    }

    Players() {
    }

    public Player getCurrentPlayer(GoogleApiClient client) {
        client.checkConnected();
        Context context = client.getContext();
        return new Player("g" + DeviceAccount.numericId(context), DeviceAccount.displayName(context));
    }

    public PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId) {
        Player me = getCurrentPlayer(client);
        List<Player> found = new ArrayList<Player>();
        // Any id other than the signed-in player's gives an empty buffer with a success status,
        // where Play Games would look that player up.
        if (me.getPlayerId().equals(playerId)) {
            found.add(me);
        }
        return new PendingResult<LoadPlayersResult>(
                new LoadPlayersResult(new Status(Status.SUCCESS), new PlayerBuffer(found)));
    }
}

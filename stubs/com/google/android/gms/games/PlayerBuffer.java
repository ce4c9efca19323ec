/*
 * Stand-in for Google Play services' com.google.android.gms.games.PlayerBuffer: the players of a
 * load result, released by close().
 */
package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.List;

public final class PlayerBuffer {

    private final List<Player> mPlayers;

    PlayerBuffer(List<Player> players) {
        mPlayers = new ArrayList<Player>(players);
    }

    public int getCount() {
        return mPlayers.size();
    }

    public Player get(int position) {
        return mPlayers.get(position);
    }

    public void close() {
        mPlayers.clear();
    }
}

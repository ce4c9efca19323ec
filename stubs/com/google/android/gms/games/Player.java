/*
 * Stand-in for Google Play services' com.google.android.gms.games.Player: a Play Games player.
 */
package com.google.android.gms.games;

public final class Player {

    private final String mPlayerId;
    private final String mDisplayName;

    Player(String playerId, String displayName) {
        mPlayerId = playerId;
        mDisplayName = displayName;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public String toString() {
        return "Player{id=" + mPlayerId + ", displayName=" + mDisplayName + "}";
    }
}

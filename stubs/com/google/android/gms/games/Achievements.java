/*
 * Stand-in for Google Play services' achievements client (Games.Achievements): unlocks and steps
 * kept in memory, and the intent of the achievements screen built from them.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import standin.DeviceAccount;

public final class Achievements {

    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_UNLOCKED = "unlocked";
    public static final String EXTRA_STEPS = "steps";

    private final Set<String> mUnlocked = new LinkedHashSet<String>();
    private final Map<String, Integer> mSteps = new HashMap<String, Integer>();

    Achievements() {
    }

    public synchronized void unlock(GoogleApiClient client, String id) {
        client.checkConnected();
        mUnlocked.add(id);
    }

    public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
        client.checkConnected();
        Integer steps = mSteps.get(id);
        // Steps add up without limit and never unlock the achievement, unlike Play Games, which
        // stops at the achievement's total and unlocks it there.
        mSteps.put(id, (steps == null ? 0 : steps) + numSteps);
    }

    public synchronized Intent getAchievementsIntent(GoogleApiClient client) {
        client.checkConnected();
        Bundle steps = new Bundle();
        for (Map.Entry<String, Integer> e : mSteps.entrySet()) {
            steps.putInt(e.getKey(), e.getValue());
        }
        return new Intent(ACTION_SHOW_ACHIEVEMENTS)
                .setPackage("com.google.android.gms")
                .putExtra(EXTRA_ACCOUNT, DeviceAccount.name(client.getContext()))
                .putExtra(EXTRA_UNLOCKED, mUnlocked.toArray(new String[0]))
                .putExtra(EXTRA_STEPS, steps);
    }
}

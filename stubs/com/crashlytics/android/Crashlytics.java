/*
 * Stand-in for the Crashlytics crash reporter kit (com.crashlytics.android.Crashlytics): no report
 * leaves this machine; crash() throws, as the real test crash does.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {

    public static Crashlytics getInstance() {
        Crashlytics crashlytics = Fabric.getKit(Crashlytics.class);
        if (crashlytics == null) {
            throw new IllegalStateException("no crash reporting kit started yet");
        }
        return crashlytics;
    }

    public void crash() {
        throw new RuntimeException("test crash requested");
    }
}

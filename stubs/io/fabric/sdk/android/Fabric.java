/*
 * Stand-in for the Fabric SDK entry point (io.fabric.sdk.android.Fabric): keeps the kits it was
 * started with, so that a kit such as Crashlytics can find its instance.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static volatile Fabric singleton;

    private final List<Kit> kits;
    private final boolean debuggable;

    private Fabric(List<Kit> kits, boolean debuggable) {
        this.kits = kits;
        this.debuggable = debuggable;
    }

    /** The first start wins; later ones are ignored. */
    public static Fabric with(Fabric fabric) {
        if (singleton == null) {
            singleton = fabric;
            Log.i("Fabric", "crash reporting started: " + fabric.kits.size() + " kit(s), debuggable " + fabric.debuggable);
        }
        return singleton;
    }

    /** The started kit of this type, or null when none is (or nothing was started). */
    public static <T extends Kit> T getKit(Class<T> type) {
        if (singleton != null) {
            for (Kit kit : singleton.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }

    /** A component started by Fabric. */
    public abstract static class Kit {
    }

    public static class Builder {
        private final List<Kit> kits = new ArrayList<Kit>();
        private boolean debuggable;

        /** Nothing is sent anywhere, so the context is not needed. */
        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            this.kits.addAll(Arrays.asList(kits));
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, debuggable);
        }
    }
}

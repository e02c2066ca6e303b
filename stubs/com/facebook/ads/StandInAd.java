// Stand-in for the Audience Network SDK 6.x: what every stand-in ad shares. A load with a
// placement id answers on the main thread through the listener of its load config; one without
// an id fails there. Nothing reaches a network.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class StandInAd<L extends AdListener> implements Ad {
    final String placementId;
    L listener;
    boolean loaded;
    private boolean destroyed;

    StandInAd(String placementId) {
        this.placementId = placementId;
    }

    void load(L listener) {
        this.listener = listener;
        post(() -> {
            if (destroyed) return;
            if (placementId != null && !placementId.isEmpty()) {
                loaded = true;
                listener.onAdLoaded(this);
            } else {
                listener.onError(this, new AdError("No fill"));
            }
        });
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    /** The builder buildLoadAdConfig() hands out; C is the config type loadAd takes. */
    public static class ConfigBuilder<L extends AdListener, C> {
        private final java.util.function.Function<L, C> make;
        private L listener;

        ConfigBuilder(java.util.function.Function<L, C> make) {
            this.make = make;
        }

        public ConfigBuilder<L, C> withAdListener(L listener) {
            this.listener = listener;
            return this;
        }

        public C build() {
            return make.apply(listener);
        }
    }
}

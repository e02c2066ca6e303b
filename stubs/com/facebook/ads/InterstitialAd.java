// Stand-in for the Audience Network SDK 6.x: an interstitial; a shown one is displayed and closes
// at once through its listener.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends StandInAd<InterstitialAdListener> {
    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    public StandInAd.ConfigBuilder<InterstitialAdListener, InterstitialLoadAdConfig> buildLoadAdConfig() {
        return new StandInAd.ConfigBuilder<>(InterstitialLoadAdConfig::new);
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        load(config.listener);
    }

    /**
     * Nothing is drawn here; the real SDK shows a full-screen ad before these callbacks arrive.
     */
    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        post(() -> {
            listener.onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
            listener.onInterstitialDismissed(this);
        });
        return true;
    }

    public static class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }
}

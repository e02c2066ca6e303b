// Stand-in for the Audience Network SDK 6.x: a rewarded video; a shown one plays through at once,
// completes (the reward) and closes.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends StandInAd<RewardedVideoAdListener> {
    public RewardedVideoAd(Context context, String placementId) {
        super(placementId);
    }

    public StandInAd.ConfigBuilder<RewardedVideoAdListener, RewardedVideoLoadAdConfig> buildLoadAdConfig() {
        return new StandInAd.ConfigBuilder<>(RewardedVideoLoadAdConfig::new);
    }

    public void loadAd(RewardedVideoLoadAdConfig config) {
        load(config.listener);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * No video plays here; the real SDK shows a full-screen video before these callbacks arrive.
     */
    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        post(() -> {
            listener.onLoggingImpression(this);
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoClosed();
        });
        return true;
    }

    public static class RewardedVideoLoadAdConfig {
        final RewardedVideoAdListener listener;

        RewardedVideoLoadAdConfig(RewardedVideoAdListener listener) {
            this.listener = listener;
        }
    }
}

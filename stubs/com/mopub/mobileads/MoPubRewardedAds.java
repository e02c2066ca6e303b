// Stand-in for the MoPub SDK: rewarded ads by ad unit id; a shown one plays through at once,
// completes with its reward and closes.
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;
import com.mopub.common.StandIn;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedAds {
    private static MoPubRewardedAdListener listener;
    private static final Set<String> loaded = new HashSet<>();

    public static void setRewardedAdListener(MoPubRewardedAdListener rewardedAdListener) {
        listener = rewardedAdListener;
    }

    public static void loadRewardedAd(String adUnitId) {
        StandIn.post(() -> {
            if (listener == null) return;
            if (StandIn.answers(adUnitId)) {
                loaded.add(adUnitId);
                listener.onRewardedAdLoadSuccess(adUnitId);
            } else {
                listener.onRewardedAdLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public static boolean hasRewardedAd(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedAd(String adUnitId) {
        if (!loaded.remove(adUnitId)) return;
        StandIn.post(() -> {
            if (listener == null) return;
            listener.onRewardedAdStarted(adUnitId);
            // The reward is always one "reward" in this stub, while the MoPub SDK gives the reward
            // set up for the ad unit.
            listener.onRewardedAdCompleted(Collections.singleton(adUnitId), new MoPubReward("reward", 1));
            listener.onRewardedAdClosed(adUnitId);
        });
    }
}

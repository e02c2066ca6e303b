// Stand-in for the Google Mobile Ads SDK: a rewarded ad. A load with an ad unit id answers with a
// placeholder ad; show() plays it through at once and grants its reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandIn;

public class RewardedAd {
    private boolean shown;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        StandIn.post(() -> {
            if (StandIn.answers(adUnitId)) {
                callback.onAdLoaded(new RewardedAd());
            } else {
                callback.onAdFailedToLoad(new LoadAdError("No fill"));
            }
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (shown) return;
        shown = true;
        StandIn.post(() -> listener.onUserEarnedReward(new RewardItem("reward", 1)));
    }
}

// Stand-in for the Google Mobile Ads SDK: LoadAdError as NativeAdLoader and RewardedAdController
// name it.
package com.google.android.gms.ads;

public class LoadAdError extends a {
    public LoadAdError(String message) {
        super(message);
    }
}

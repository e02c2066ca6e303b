// Stand-in for the MoPub SDK: a native ad request. One with an ad unit id and a renderer answers on
// the main thread with a placeholder ad; one without fails there.
package com.mopub.nativeads;

import android.content.Context;

import com.mopub.common.StandIn;

public class MoPubNative {
    private final String adUnitId;
    private final MoPubNativeNetworkListener listener;
    private MoPubStaticNativeAdRenderer renderer;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
        this.renderer = renderer;
    }

    public void makeRequest() {
        StandIn.post(() -> {
            if (StandIn.answers(adUnitId) && renderer != null) {
                listener.onNativeLoad(new NativeAd(renderer));
            } else {
                listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }
}

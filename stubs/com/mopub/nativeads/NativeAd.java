// Stand-in for the MoPub SDK: a loaded native ad, drawn by the renderer it was loaded with; a
// click on its view reaches the event listener.
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class NativeAd {
    private final MoPubStaticNativeAdRenderer renderer;
    private MoPubNativeEventListener eventListener;

    NativeAd(MoPubStaticNativeAdRenderer renderer) {
        this.renderer = renderer;
    }

    public View createAdView(Context context, ViewGroup parent) {
        return renderer.createAdView(context, parent);
    }

    public void renderAdView(View view) {
        renderer.renderAdView(view);
    }

    public void prepare(View view) {
        view.setOnClickListener(v -> {
            if (eventListener != null) eventListener.onClick(v);
        });
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        this.eventListener = listener;
    }

    public void destroy() {
        eventListener = null;
    }

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }
}

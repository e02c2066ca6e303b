// Stand-in for the MoPub SDK: an interstitial; a shown one closes at once through its listener.
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.StandIn;

public class MoPubInterstitial {
    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready;
    private boolean destroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        StandIn.post(() -> {
            if (destroyed || listener == null) return;
            if (StandIn.answers(adUnitId)) {
                ready = true;
                listener.onInterstitialLoaded(this);
            } else {
                listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Nothing is drawn here; the real interstitial shows a full-screen ad, and dismissal waits for
     * the user to close it.
     */
    public boolean show() {
        if (!ready) return false;
        ready = false;
        StandIn.post(() -> {
            listener.onInterstitialShown(this);
            listener.onInterstitialDismissed(this);
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
    }

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}

// Stand-in for the MoPub SDK: a banner view; a loaded one shows a plain placeholder.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mopub.common.StandIn;

public class MoPubView extends FrameLayout {
    private BannerAdListener listener;
    private String adUnitId;
    private boolean destroyed;

    public MoPubView(Context context) {
        super(context);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing in this stub, so no banner ever reloads on a timer; in the MoPub SDK this call
     * turns a banner's timed refresh on or off.
     */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        StandIn.post(() -> {
            if (destroyed || listener == null) return;
            if (StandIn.answers(adUnitId)) {
                removeAllViews();
                TextView placeholder = new TextView(getContext());
                placeholder.setText("Ad");
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setBackgroundColor(Color.LTGRAY);
                addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                listener.onBannerLoaded(this);
            } else {
                listener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}

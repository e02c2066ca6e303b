// Stand-in for the Google Mobile Ads SDK: the view a native ad is bound to; it keeps the asset
// views registered on it.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View headlineView, bodyView, callToActionView, iconView, starRatingView, advertiserView;
    private MediaView mediaView;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaView(MediaView view) { mediaView = view; }
    public void setHeadlineView(View view) { headlineView = view; }
    public void setBodyView(View view) { bodyView = view; }
    public void setCallToActionView(View view) { callToActionView = view; }
    public void setIconView(View view) { iconView = view; }
    public void setStarRatingView(View view) { starRatingView = view; }
    public void setAdvertiserView(View view) { advertiserView = view; }

    public View getHeadlineView() { return headlineView; }
    public View getBodyView() { return bodyView; }
    public View getCallToActionView() { return callToActionView; }
    public View getIconView() { return iconView; }
    public View getStarRatingView() { return starRatingView; }
    public View getAdvertiserView() { return advertiserView; }

    /**
     * Only tints the media view here; the real view fills the media view and tracks clicks and
     * impressions on the registered asset views.
     */
    public void setNativeAd(NativeAd ad) {
        if (mediaView != null) mediaView.setBackgroundColor(Color.LTGRAY);
    }
}

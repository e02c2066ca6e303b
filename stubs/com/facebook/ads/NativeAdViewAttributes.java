// Stand-in for the Audience Network SDK 6.x: colours of a rendered native ad.
package com.facebook.ads;

import android.content.Context;

public class NativeAdViewAttributes {
    int backgroundColor;
    int titleTextColor;

    public NativeAdViewAttributes(Context context) {
    }

    public NativeAdViewAttributes setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public NativeAdViewAttributes setTitleTextColor(int color) {
        titleTextColor = color;
        return this;
    }

    /**
     * The colour is dropped here, as with the two button setters below; the real SDK applies it to
     * the rendered ad.
     */
    public NativeAdViewAttributes setDescriptionTextColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setButtonColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setButtonTextColor(int color) {
        return this;
    }

    /** A plain placeholder: the advertiser's name on the background colour. */
    android.view.View render(Context context, NativeAdBase ad, int heightDp) {
        android.widget.TextView view = new android.widget.TextView(context);
        view.setText(ad.getAdvertiserName());
        view.setTextColor(titleTextColor);
        view.setBackgroundColor(backgroundColor);
        view.setMinHeight((int) (heightDp * context.getResources().getDisplayMetrics().density));
        return view;
    }
}

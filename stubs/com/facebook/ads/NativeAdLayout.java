// Stand-in for the Audience Network SDK 6.x: the layout a rendered native ad goes into.
package com.facebook.ads;

import android.content.Context;

import com.facebook.ads.internal.api.AdComponentFrameLayout;

public class NativeAdLayout extends AdComponentFrameLayout {
    public NativeAdLayout(Context context) {
        super(context);
    }
}

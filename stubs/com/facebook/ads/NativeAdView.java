// Stand-in for the Audience Network SDK 6.x: renders a native ad as a plain placeholder.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {
    public static View render(Context context, NativeAd ad, NativeAdViewAttributes attributes) {
        return attributes.render(context, ad, 0);
    }
}

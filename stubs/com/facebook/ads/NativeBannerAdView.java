// Stand-in for the Audience Network SDK 6.x: renders a native banner ad as a plain placeholder.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeBannerAdView {
    public static View render(Context context, NativeBannerAd ad, Type type, NativeAdViewAttributes attributes) {
        return attributes.render(context, ad, type.heightDp);
    }

    public enum Type {
        HEIGHT_100(100);

        final int heightDp;

        Type(int heightDp) {
            this.heightDp = heightDp;
        }
    }
}

// Stand-in for the Audience Network SDK 6.x: the frame native ads are laid out in.
package com.facebook.ads.internal.api;

import android.content.Context;
import android.widget.FrameLayout;

public class AdComponentFrameLayout extends FrameLayout {
    public AdComponentFrameLayout(Context context) {
        super(context);
    }
}

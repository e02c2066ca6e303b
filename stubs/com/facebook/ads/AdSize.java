// Stand-in for the Audience Network SDK 6.x: banner heights.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50(50),
    BANNER_HEIGHT_90(90);

    final int heightDp;

    AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}

// Stand-in for the MoPub SDK: why an ad did not load.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL(3);

    private final int code;

    MoPubErrorCode(int code) {
        this.code = code;
    }

    public int getIntCode() {
        return code;
    }
}

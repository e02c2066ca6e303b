// Stand-in for the Audience Network SDK 6.x: what native and native banner ads share; a loaded
// one has plain placeholder texts.
package com.facebook.ads;

public abstract class NativeAdBase extends StandInAd<NativeAdListener> {
    NativeAdBase(String placementId) {
        super(placementId);
    }

    public StandInAd.ConfigBuilder<NativeAdListener, NativeLoadAdConfig> buildLoadAdConfig() {
        return new StandInAd.ConfigBuilder<>(NativeLoadAdConfig::new);
    }

    public void loadAd(NativeLoadAdConfig config) {
        load(config.listener);
    }

    public String getAdvertiserName() {
        return loaded ? "Advertiser" : null;
    }

    public void unregisterView() {
    }

    public static class NativeLoadAdConfig {
        final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }
}

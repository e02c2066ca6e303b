// Stand-in for the Audience Network SDK 6.x: a banner view; a load with a placement id answers on
// the main thread and shows a plain placeholder.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private final AdSize size;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
        this.size = size;
    }

    public StandInAd.ConfigBuilder<AdListener, AdViewLoadConfig> buildLoadAdConfig() {
        return new StandInAd.ConfigBuilder<>(AdViewLoadConfig::new);
    }

    public void loadAd(AdViewLoadConfig config) {
        StandInAd.post(() -> {
            if (destroyed) return;
            // In this stub, success depends only on a non-empty placement id and no request is
            // made. The real SDK fetches an ad over the network when it loads.
            if (placementId != null && !placementId.isEmpty()) {
                removeAllViews();
                TextView placeholder = new TextView(getContext());
                placeholder.setText("Ad");
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setBackgroundColor(Color.LTGRAY);
                float density = getResources().getDisplayMetrics().density;
                addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (size.heightDp * density)));
                config.listener.onAdLoaded(this);
            } else {
                config.listener.onError(this, new AdError("No fill"));
            }
        });
    }

    @Override
    public void destroy() {
        destroyed = true;
        removeAllViews();
    }

    public static class AdViewLoadConfig {
        final AdListener listener;

        AdViewLoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }
}

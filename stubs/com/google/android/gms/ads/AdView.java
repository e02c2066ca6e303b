// Stand-in for the Google Mobile Ads SDK: the banner view. b() loads (a plain placeholder banner),
// c() resumes, d() pauses, a() destroys.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private g_2 adSize;
    private c_2 listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(g_2 adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(c_2 listener) {
        this.listener = listener;
    }

    /**
     * The request is not read here, so a non-personalised request gets the same placeholder
     * banner.
     */
    public void b(AdRequest request) {
        StandIn.post(() -> {
            if (StandIn.answers(adUnitId) && adSize != null) {
                removeAllViews();
                TextView placeholder = new TextView(getContext());
                placeholder.setText("Ad");
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setBackgroundColor(Color.LTGRAY);
                float density = getResources().getDisplayMetrics().density;
                addView(placeholder, new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density), Gravity.CENTER));
                if (listener != null) listener.q();
            } else if (listener != null) {
                listener.m(new k_2("No fill"));
            }
        });
    }

    /**
     * Resume here and pause below do nothing, unlike the real banner view, which resumes and
     * pauses its ad.
     */
    public void c() {
    }

    public void d() {
    }

    public void a() {
        removeAllViews();
        listener = null;
    }
}

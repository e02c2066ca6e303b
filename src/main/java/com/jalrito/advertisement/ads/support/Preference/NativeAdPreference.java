/*
 * Shows a native ad as a framework preference row. The first bind reads an ad style name stored
 * under the preference key, gets a loader of that style from the shared AdFetcher and keeps it.
 * Later binds reuse that loader and replace the ad view only when the container is empty or was
 * last bound under another key.
 */
package com.jalrito.advertisement.ads.support.Preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.advertisement.paging.AdFetcher;
import com.jalrito.utilscommon.log.DebugLog;

public class NativeAdPreference extends Preference {
    public NativeAdPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NativeAdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdPreference(Context context) {
        super(context);
    }

    /**
     * Stays null when obtainAd returns null, as it does with the premium setting on, so every bind
     * tries again.
     */
    private NativeAdLoader nativeAdLoader;


    /**
     * Expects the FrameLayout built by onCreateView, so the cast below holds.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        FrameLayout layout = (FrameLayout) view;

        if (nativeAdLoader == null) {
            try {
                // A missing value defaults to FULL; a stored name that is not an AdStyle makes
                // valueOf throw, and the catch requests FULL instead.
                nativeAdLoader = AdFetcher.getInstance(getContext()).obtainAd(NativeAdLoader.AdStyle.valueOf(getSharedPreferences().getString(getKey(), NativeAdLoader.AdStyle.FULL.name())));
            } catch (Exception e) {
                nativeAdLoader = AdFetcher.getInstance(getContext()).obtainAd(NativeAdLoader.AdStyle.FULL);
            }
            DebugLog.verbose(this.getClass().getSimpleName(), getKey() + " " + getSharedPreferences().getString(getKey(), NativeAdLoader.AdStyle.FULL.name()));
        }
        // The tag set at the end records the key of the last bind, so a non-empty container tagged
        // with this key keeps its ad.
        if (nativeAdLoader != null && (layout.getChildCount() == 0 || !getKey().equals(layout.getTag()))) {
            layout.removeAllViews();
            View adview = nativeAdLoader.showAd();
            if (adview != null)
                layout.addView(adview);
        }
        // With no ad available the row collapses to zero height.
        if (nativeAdLoader == null) {
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        }
        layout.setTag(getKey());
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        FrameLayout container = new FrameLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }


}

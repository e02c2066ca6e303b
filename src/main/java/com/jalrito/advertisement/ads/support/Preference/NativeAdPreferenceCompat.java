/*
 * AndroidX variant of the native ad preference row, with the same first-bind style lookup, loader
 * caching and tag check. It fills the row's root LinearLayout and adds releaseAd to destroy the
 * cached loader.
 */
package com.jalrito.advertisement.ads.support.Preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.advertisement.paging.AdFetcher;
import com.jalrito.utilscommon.log.DebugLog;

public class NativeAdPreferenceCompat extends Preference {
    public NativeAdPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NativeAdPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdPreferenceCompat(Context context) {
        super(context);
    }

    private NativeAdLoader nativeAdLoader;

    /**
     * Has no effect when no loader was ever obtained.
     */
    public void releaseAd() {
        if (nativeAdLoader != null)
            nativeAdLoader.destroy();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The item layout root must be a LinearLayout; the base binding is not called, so the row
        // shows only the ad.
        LinearLayout view = (LinearLayout) holder.itemView;

        if (nativeAdLoader == null) {
            try {
                // A missing value defaults to FULL; a stored name that is not an AdStyle makes
                // valueOf throw, and the catch requests FULL.
                nativeAdLoader = AdFetcher.getInstance(getContext()).obtainAd(NativeAdLoader.AdStyle.valueOf(getSharedPreferences().getString(getKey(), NativeAdLoader.AdStyle.FULL.name())));
            } catch (Exception e) {
                nativeAdLoader = AdFetcher.getInstance(getContext()).obtainAd(NativeAdLoader.AdStyle.FULL);
            }
            DebugLog.verbose(this.getClass().getSimpleName(), getKey() + " " + getSharedPreferences().getString(getKey(), NativeAdLoader.AdStyle.FULL.name()));
        }
        // Skips re-adding the ad when the row already holds a view and is tagged with this key.
        if (nativeAdLoader != null && (view.getChildCount() == 0 || !getKey().equals(view.getTag()))) {
            view.removeAllViews();
            View adview = nativeAdLoader.showAd();
            if (adview != null)
                view.addView(adview);
        }
        if (nativeAdLoader == null) {
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        }
        view.setTag(getKey());
    }


}

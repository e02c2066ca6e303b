package com.jalrito.advertisement.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.jalrito.advertisement.paging.AdPool;

/**
 * Pages of native ads, each taken from the shared pool; a page whose ad is missing stays empty.
 */
public class AdPagerAdapter extends PagerAdapter {
    private final Context context;
    private final int count;
    private final AdPool adPool;

    public AdPagerAdapter(Context context, int count) {
        this.context = context;
        this.count = count;
        this.adPool = new AdPool(context.getApplicationContext());
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout page = new FrameLayout(context);
        NativeAdLoader ad = adPool.getAd(position, NativeAdLoader.AdStyle.FULL);
        View adView = ad != null ? ad.showAd() : null;
        if (adView != null) {
            page.addView(adView);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void destroy() {
        adPool.destroy();
    }
}

/*
 * Checks that an AdPagerAdapter built for four pages reports four pages, and that its first page
 * holds the native ad layout drawn from the shared AdFetcher pool.
 */
package com.jalrito.advertisement.ads;

import static com.jalrito.advertisement.AdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.jalrito.advertisement.AdsHost;
import com.jalrito.advertisement.paging.AdFetcher;
import com.jalrito.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdPagerAdapterTest {

    @Test
    public void eachPageShowsANativeAdFromThePool() {
        AppCompatActivity activity = AdsHost.activity();
        // The pool is filled before the adapter exists; the idle that follows lets the delayed
        // local ad answer arrive.
        AdFetcher.getInstance(activity.getApplicationContext()).refresh();
        idle();
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        pager.setAdapter(new AdPagerAdapter(activity, 4));
        // The second idle lets the pager lay out and create its pages, so getChildAt(0) is not
        // null.
        idle();
        assertEquals(4, pager.getAdapter().getCount());
        ViewGroup firstPage = (ViewGroup) pager.getChildAt(0);
        assertNotNull(firstPage.getChildAt(0).findViewById(R.id.native_ad_view));
    }
}

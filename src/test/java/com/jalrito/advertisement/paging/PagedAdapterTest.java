/*
 * Tests PagedAdapter, which mixes native ads from the AdFetcher pool into the rows of a
 * ContentAdapter. setUp refreshes the pool and idles so an ad is ready, then sets interval 10,
 * offset 2 and limit 2 over 25 content rows. The first test checks the merged positions and their
 * mapping to content indexes, then binds through a real RecyclerView. The second checks that a
 * change notified on the content adapter reaches observers of the PagedAdapter.
 */
package com.jalrito.advertisement.paging;

import static com.jalrito.advertisement.AdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrito.advertisement.AdsHost;
import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagedAdapterTest {
    private AppCompatActivity activity;
    private Rows rows;
    private PagedAdapter<String, TextView> adapter;

    /** 25 content rows. */
    static class Rows extends ContentAdapter<String, TextView> {
        @Override
        protected TextView createContentView(ViewGroup parent, int viewType) {
            return new TextView(parent.getContext());
        }

        @Override
        public String getContentItem(int index) {
            return "row" + index;
        }

        @Override
        public void onBindViewHolder(PagedViewHolder<TextView> holder, int position) {
            holder.getView().setText(getContentItem(position));
        }

        @Override
        public int getItemCount() {
            return 25;
        }
    }

    @Before
    public void setUp() {
        activity = AdsHost.activity();
        // a ready ad in the shared pool
        AdFetcher.getInstance(activity.getApplicationContext()).refresh();
        idle();
        rows = new Rows();
        adapter = new PagedAdapter<>(activity);
        adapter.setContent(rows);
        // Offset 2 puts the first ad at position 2. Interval 10 puts the next one after ten more
        // content rows, at 2 + 1 + 10 = 13. Limit 2 stops there, so there are 25 + 2 = 27 items.
        adapter.setAdInterval(10);
        adapter.setAdOffset(2);
        adapter.setAdLimit(2);
    }

    @Test
    public void adsSitAtTheOffsetAndIntervalUpToTheLimitAndPositionsMapBothWays() {
        assertEquals(27, adapter.getItemCount());
        for (int position = 0; position < 27; position++) {
            boolean ad = position == 2 || position == 13;
            assertEquals("position " + position, ad, adapter.getItem(position) instanceof NativeAdLoader);
        }
        // One ad precedes position 3, so it holds row2; two precede position 14, so it holds
        // row12; the last position, 26, holds row24.
        assertEquals("row1", adapter.getItem(1));
        assertEquals("row2", adapter.getItem(3));
        assertEquals("row12", adapter.getItem(14));
        assertEquals("row24", adapter.getItem(26));

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // A 20000-pixel height lets both position 2 and position 14 be laid out, so
        // findViewHolderForAdapterPosition finds them.
        activity.setContentView(list, new ViewGroup.LayoutParams(1080, 20000));
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);

        // The ad row's view is a FrameLayout wrapping the ad's own view.
        FrameLayout adRow = (FrameLayout) list.findViewHolderForAdapterPosition(2).itemView;
        assertNotNull(adRow.getChildAt(0).findViewById(R.id.native_ad_view));
        TextView row = (TextView) list.findViewHolderForAdapterPosition(14).itemView;
        assertEquals("row12", row.getText().toString());
        // the row knows its place in the list with ads
        assertEquals(14, row.getTag(R.id.tag_position_with_ad));
    }

    @Test
    public void aChangedContentRowIsRedrawn() {
        boolean[] changed = {false};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changed[0] = true;
            }
        });
        // The change is notified on the content adapter only; either callback on the
        // PagedAdapter's observer counts as a redraw.
        rows.notifyItemChanged(5);
        assertTrue(changed[0]);
    }
}

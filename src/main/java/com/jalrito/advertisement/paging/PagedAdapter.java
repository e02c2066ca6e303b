/*
 * RecyclerView adapter that mixes native ad cards into the items of a wrapped ContentAdapter. An
 * AdLayout, fed this adapter's content count through ItemSource, decides which positions hold ads
 * and maps the rest to content indexes. Ad positions get FrameLayout placeholders filled from an
 * AdPool, and every other create and bind call goes to the content adapter with the mapped index.
 * setContent must run before the adapter is used, since most methods call the content adapter
 * directly.
 */
package com.jalrito.advertisement.paging;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.screenrecorder.R;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.prefs.SettingsStore;

public class PagedAdapter<T, V extends View> extends RecyclerView.Adapter<PagedViewHolder<V>> implements ItemSource {

    private ContentAdapter<T, V> content;
    /**
     * Style requested for every ad slot; setAdType changes it.
     */
    private NativeAdLoader.AdStyle adType = NativeAdLoader.AdStyle.BANNER2;
    private AdLayout positions = new AdLayout(this);
    Context context;
    AdPool adPool;
    private final static int VIEW_AD_TYPE_CARD = 1;

    public PagedAdapter(Context ctx) {
        new SettingsStore(ctx).clearAdIds();
        // These defaults give at most one ad, placed at the start offset, which is 0 unless
        // setAdOffset changes it.
        setAdInterval(10);
        setAdLimit(1);
        context = ctx;
        // The pool holds the application context rather than the given one.
        adPool = new AdPool(ctx.getApplicationContext());
    }

    private V createPlaceholder(ViewGroup parent, int viewType) {
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Unchecked cast: the placeholder is a FrameLayout whatever V is, and onBindViewHolder
        // casts it back.
        return (V) wrapper;
    }

    @Override
    public int getItemCount() {
        int total = 0;
        // Empty content gives zero items, so an ad is never shown alone; five items with the
        // defaults give 5 + 1 = 6.
        if (content != null) {
            int ad = positions.getAdCount();
            if (content.getItemCount() > 0)
                total = content.getItemCount() + ad;
        }
        return total;
    }

    @Override
    public int getCount() {
        return content.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (positions.isAdPosition(position)) {
            // Content adapters must not use view type 1, or their rows would be created and bound
            // as ads.
            return VIEW_AD_TYPE_CARD;
        } else {
            int index = positions.toContentIndex(position);
            return content.getItemViewType(index);
        }
    }

    public void releaseAds() {
        adPool.destroy();
    }

    public Object getItem(int position) {
        if (positions.isAdPosition(position)) {
            int ad = positions.toAdIndex(position);
            // Pooled ads are keyed by ad index, not by adapter position.
            return adPool.getAd(ad, adType);
        } else {
            int index = positions.toContentIndex(position);
            return content.getContentItem(index);
        }
    }

    @Override
    public void onBindViewHolder(PagedViewHolder<V> holder, int position) {
        if (holder == null) {
            return;
        }
        if (holder.getItemViewType() == VIEW_AD_TYPE_CARD) {
            NativeAdLoader ad = (NativeAdLoader) getItem(position);
            if (ad != null) {
                try {
                    if (holder.getView() != null) {
                        FrameLayout wrapper = (FrameLayout) holder.getView();
                        // The tag holds the position of the last bind, so a filled wrapper tagged
                        // with this position keeps its ad view.
                        if (wrapper.getChildAt(0) == null || (wrapper.getTag() != null && !wrapper.getTag().equals(position))) {
                            View adView = ad.showAd();
                            if (adView != null) {
                                wrapper.removeAllViews();
                                wrapper.addView(adView);

                            }
                        }
                        wrapper.setTag(position);
                    }
                } catch (Exception e) {
                    MainApplication.logException(e);
                }

            }
        } else {
            int contentIndex = positions.toContentIndex(position);
            if (holder.getView() != null) {
                // Content views get the position counted with ads, while the bind call below
                // receives the content index.
                holder.getView().setTag(R.id.tag_position_with_ad, position);
            }
            content.onBindViewHolder(holder, contentIndex);
        }
    }

    @Override
    public final PagedViewHolder<V> onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_AD_TYPE_CARD) {
            return new PagedViewHolder<>(createPlaceholder(parent, viewType));
        } else {
            return content.onCreateViewHolder(parent, viewType);
        }
    }

    public void setContent(ContentAdapter<T, V> contentAdapter) {
        this.content = contentAdapter;
        // Content changes are forwarded as a full refresh because the ad count depends on the
        // content count.
        this.content.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public void setAdOffset(int offset) {
        positions.setOffset(offset);
    }

    public void setAdLimit(int limit) {
        positions.setLimit(limit);
    }

    public void setAdInterval(int interval) {
        positions.setInterval(interval);
    }

    public void setAdType(NativeAdLoader.AdStyle type) {
        this.adType = type;
    }

    /**
     * Ids equal positions, so they do not follow items across content changes.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }
}

/*
 * Base for the adapter wrapped by PagedAdapter: subclasses create item views and return items by
 * content index, and the final onCreateViewHolder wraps each view in a PagedViewHolder.
 */
package com.jalrito.advertisement.paging;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ContentAdapter<T, V extends View> extends RecyclerView.Adapter<PagedViewHolder<V>> {


    protected abstract V createContentView(ViewGroup parent, int viewType);

    public abstract T getContentItem(int index);

    @Override
    public final PagedViewHolder<V> onCreateViewHolder(ViewGroup parent, int viewType) {

        return new PagedViewHolder<>(createContentView(parent, viewType));
    }
}

/*
 * RecyclerView holder that keeps its item view typed as V, so adapters get it back through getView
 * without a cast.
 */
package com.jalrito.advertisement.paging;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PagedViewHolder<V extends View>  extends RecyclerView.ViewHolder{
    private final V view;

    public PagedViewHolder(V view) {
        super(view);
        this.view = view;

    }

    public V getView() {
        return view;
    }

}

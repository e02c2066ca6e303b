/*
 * Shows a list of FileItem rows in a RecyclerView and reports which row was tapped. Each row view
 * holds the name, path, permission text and icon, and onBindViewHolder copies the item at that
 * position into them. Each holder forwards its click as an adapter position to the single
 * OnItemClickListener passed to the constructor. setItems swaps the whole list and redraws every
 * row.
 */
package com.jalrito.screenrecorder.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrito.screenrecorder.R;

import java.util.List;

/**
 * RecyclerView adapter for file listings
 */
 public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder>   {

    private final OnItemClickListener listener;
    private List<FileItem> items;

    /**
     * An interface to listen for clicks on items
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView fileName;
        final TextView fullPath,permissions;
        final ImageView fileType;

        public FileViewHolder(View itemView) {

            super(itemView);
            fileName = itemView.findViewById(R.id.fileName);
            fullPath = itemView.findViewById(R.id.fullPath);
            fileType = itemView.findViewById(R.id.fileType);
            permissions = itemView.findViewById(R.id.rw);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (listener == null) return;
            // A holder whose row was removed or is not yet laid out reports NO_POSITION, so this
            // check keeps a -1 position from reaching the listener.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(getAdapterPosition());
            }
        }
    }

    public FileListAdapter(List<FileItem> items, OnItemClickListener listener) {
        // The list is kept by reference, so changes made to it elsewhere appear on screen only
        // after a notify call such as the one in setItems.
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();

    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        // Each text and the icon is overwritten on every bind, so a recycled row never keeps
        // values from the item it showed before; a null permissions string shows as empty text.
        holder.fileName.setText(items.get(position).getName());
        holder.fullPath.setText(items.get(position).getPath());
        holder.permissions.setText(items.get(position).getPermissions());
        holder.fileType.setImageResource(items.get(position).getIconRes());
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.select_file_item, parent, false);
        return new FileViewHolder(v);
    }

    public void setItems(List<FileItem> items) {
        this.items = items;
        // The new list may differ at any position, so every row is rebound rather than a single
        // range.
        notifyDataSetChanged();
    }

}

package com.jalrito.screenrecorder.selection;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select for a list: a long press on an item starts the action mode and selects the item;
 * while the action mode is on, a click toggles the item. Each attached view carries its content
 * position as a tag under tagKey.
 */
public class SelectionTracker {

    public interface SelectionListener {
        void onItemStateChanged(int position);

        /** longPress is true for a long press and for a click while selecting. */
        void onItemClick(View view, boolean longPress);

        boolean onLongClick(View view);
    }

    private final Context context;
    private final int tagKey;
    private final SparseBooleanArray selected = new SparseBooleanArray();
    private ActionMode.Callback actionModeCallback;
    private ActionMode actionMode;
    private SelectionListener listener;

    public SelectionTracker(Context context, int tagKey) {
        this.context = context;
        this.tagKey = tagKey;
    }

    public void setActionModeCallback(ActionMode.Callback callback) {
        this.actionModeCallback = callback;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public void attachView(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionMode != null) {
                    toggleSelection((Integer) v.getTag(tagKey));
                }
                if (listener != null) {
                    listener.onItemClick(v, actionMode != null);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (actionMode == null && context instanceof AppCompatActivity) {
                    actionMode = ((AppCompatActivity) context).startSupportActionMode(actionModeCallback);
                }
                toggleSelection((Integer) v.getTag(tagKey));
                return listener == null || listener.onLongClick(v);
            }
        });
    }

    public boolean isSelected(int position) {
        return selected.get(position);
    }

    public void toggleSelection(int position) {
        if (selected.get(position)) {
            selected.delete(position);
        } else {
            selected.put(position, true);
        }
        if (listener != null) {
            listener.onItemStateChanged(position);
        }
    }

    /** The selected positions in ascending order, as a copy. */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>(selected.size());
        for (int i = 0; i < selected.size(); i++) {
            positions.add(selected.keyAt(i));
        }
        return positions;
    }

    public void clearSelection() {
        for (Integer position : getSelectedPositions()) {
            toggleSelection(position);
        }
    }

    /** Clears the selection and forgets the action mode once it has ended. */
    public void reset() {
        clearSelection();
        actionMode = null;
    }
}

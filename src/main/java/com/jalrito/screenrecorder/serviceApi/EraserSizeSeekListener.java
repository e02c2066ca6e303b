/*
 * Follows the eraser size slider. Each user move sets the pending eraserIndex and relabels the
 * dialog with the size at that index, leaving settings alone until OK.
 */
package com.jalrito.screenrecorder.serviceApi;

import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrito.screenrecorder.R;

class EraserSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final EraserButtonListener parent;
    final TextView label;

    EraserSizeSeekListener(final EraserButtonListener parent, final TextView view) {
        super();
        this.parent = parent;
        this.label = view;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int newValue, final boolean fromUser) {
        // Programmatic changes are skipped by the fromUser check. Example: dragging to 0 sets
        // eraserIndex to 0 and shows the first entry of sizes.
        if (fromUser) {
            this.parent.eraserIndex = newValue;
            this.label.setText(this.parent.controller.service.getString(R.string.eraser_px_size, this.parent.sizes.get(this.parent.eraserIndex)));
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        // nothing
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // nothing
    }
}

package com.jalrito.screenrecorder.camera;

import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrito.screenrecorder.storage.SizeUtils;

/**
 * Mirrors slider drags into the click listener and the live label. Nothing is stored until OK.
 */
class SizeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final TextSizeClickListener clickListener;
    final TextView sizeView;

    SizeSeekBarListener(TextSizeClickListener clickListener, TextView sizeView) {
        this.clickListener = clickListener;
        this.sizeView = sizeView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes are ignored, so only user drags replace selectedSize.
        if (fromUser) {
            clickListener.selectedSize = progress;
            sizeView.setText(String.valueOf(SizeUtils.getSizeValue(clickListener.fragment.sizeList, clickListener.selectedSize)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}

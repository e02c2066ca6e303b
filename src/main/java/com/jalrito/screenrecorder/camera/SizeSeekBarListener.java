/*
 * Tracks the slider in the size dialog. Each drag by the user stores the position in
 * SizePreferenceListener.selectedIndex and shows the matching percentage. Changes not made by the
 * user are ignored, and nothing is saved until OK.
 */
package com.jalrito.screenrecorder.camera;

import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrito.screenrecorder.R;

class SizeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final SizePreferenceListener listener;
    final TextView messageView;

    SizeSeekBarListener(SizePreferenceListener listener, TextView messageView) {
        this.listener = listener;
        this.messageView = messageView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            listener.selectedIndex = progress;
            // The position indexes sizeValues directly here, while the summaries go through
            // SizeUtils.valueAt.
            messageView.setText(listener.fragment.getString(R.string.percent_size,
                    listener.fragment.sizeValues.get(listener.selectedIndex)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}

package com.jalrito.screenrecorder.camera;

import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrito.screenrecorder.R;

class SizeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
 
    final SizePreferenceClickListener listener;
    final TextView messageView;
 
    SizeSeekBarListener(SizePreferenceClickListener listener, TextView textView) {
        this.listener = listener;
        this.messageView = textView;
    }
 
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update progress, so the programmatic setProgress when the dialog opens
        // does not change it. The text reads sizes.get(progress), which stays in range because the
        // bar's max is the last index.
        if (fromUser){
            listener.progress = progress;
            messageView.setText(listener.fragment.getString(R.string.percent_size,listener.fragment.sizes.get(listener.progress)));
        }
 
    }
 
    @Override public void onStartTrackingTouch(SeekBar seekBar) {
 
        // required to implement, but we don't need it
    }
 
    @Override public void onStopTrackingTouch(SeekBar seekBar) {
 
        // required to implement, but we don't need it
    }
}

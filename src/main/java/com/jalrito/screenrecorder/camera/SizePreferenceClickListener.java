/*
 * Handles clicks on the logo size preference by showing a slider dialog over the fragment's size
 * list. Two nested classes share the listener's progress field. The seek bar listener writes it
 * and updates the label, and the positive callback saves it through the fragment's settings and
 * refreshes the fragment's summary.
 */
package com.jalrito.screenrecorder.camera;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.SubSettingActivity;
import com.jalrito.screenrecorder.storage.SizeUtils;

/**
 * Opens the size slider dialog. progress is written by the seek bar listener and read by the
 * dialog callback. Each opening starts it from the stored size, so OK without dragging keeps it.
 */
class SizePreferenceClickListener implements Preference.OnPreferenceClickListener {
 
    final LogoSettingsFragment fragment;
    public int progress;
 
    SizePreferenceClickListener(LogoSettingsFragment fragment) {
        this.fragment = fragment;
    }
 
    @Override
    public boolean onPreferenceClick(Preference preference) {
        FragmentActivity activity = fragment.getActivity();
        // The dialog is shown only when the host is a SubSettingActivity; otherwise the click is
        // still reported as handled.
        if(activity instanceof SubSettingActivity) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                    .title(R.string.size)
                    .customView(R.layout.slider_preference_dialog,true)
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .onPositive(new SizeDialogCallback(this));

            MaterialDialog dialog = builder.show();
            View layout = dialog.getCustomView();
            TextView messageView = layout.findViewById(R.id.message);
            messageView.setText(fragment.getString(R.string.percent_size,SizeUtils.getSizeValue(fragment.sizes,fragment.settings.getLogoSize())));
            SeekBar bar = layout.findViewById(R.id.slider_preference_seekbar);
            // Positions run from 0 to size() - 1, so each maps to one list entry. With 5 sizes,
            // the bar stops at 0 through 4.
            if (fragment.sizes != null)
                bar.setMax(fragment.sizes.size() - 1);
            bar.setProgress(fragment.settings.getLogoSize());
            progress = fragment.settings.getLogoSize();
            // Attached after setProgress, so setting the start position does not fire the
            // listener.
            bar.setOnSeekBarChangeListener(new SizeSeekBarListener(this,messageView));
        }
        return true;
    }

    static class SizeDialogCallback implements MaterialDialog.SingleButtonCallback {
        final SizePreferenceClickListener listener;
 
        SizeDialogCallback(SizePreferenceClickListener listener) {
            this.listener = listener;
        }
 
        @Override public void onClick(MaterialDialog dialog, DialogAction which){
            // Saves the last dragged position and recomputes the summary from the stored value.
            // Cancel has no callback, so nothing is written then.
            listener.fragment.settings.setLogoSize(listener.progress);
            listener.fragment.logoSizePreference.setSummary(listener.fragment.getResources().getString(R.string.percent_size, SizeUtils.getSizeValue(listener.fragment.sizes,listener.fragment.settings.getLogoSize())));
        }
    }

    static class SizeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
 
        final SizePreferenceClickListener listener;
        final TextView messageView;
 
        SizeSeekBarListener(SizePreferenceClickListener listener, TextView textView) {
            this.listener = listener;
            this.messageView = textView;
        }
 
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update progress. The label shows sizes.get(progress) directly; for
            // example, position 2 shows the third list entry.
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
}

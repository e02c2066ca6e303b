package com.jalrito.screenrecorder.camera;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.SubSettingActivity;
import com.jalrito.screenrecorder.storage.SizeUtils;

import e.a.a.f_2;

/**
 * Opens the size slider dialog. progress is written by the seek bar listener and read by the
 * dialog callback. This object lives as long as the preference, so progress keeps its value
 * between openings.
 */
class SizePreferenceClickListener implements Preference.OnPreferenceClickListener {
 
    final LogoSettingsFragment fragment;
    public int progress;
 
    SizePreferenceClickListener(LogoSettingsFragment fragment) {
        this.fragment = fragment;
    }
 
    @Override
    public boolean onPreferenceClick(Preference preference) {
        FragmentActivity activity = fragment.C();
        // Other hosts get no dialog, but the click is still reported as handled.
        if(activity instanceof SubSettingActivity) {
            f_2.d_2 builder = new f_2.d_2(activity)
                    .O(R.string.size)
                    .j(R.layout.slider_preference_dialog,true)
                    .H(android.R.string.ok)
                    .z(android.R.string.cancel)
                    .G(new SizeDialogCallback(this));

            f_2 dialog = builder.L();
            View layout = dialog.l();
            TextView messageView = (TextView) layout.findViewById(R.id.message);
            messageView.setText(fragment.getString(R.string.percent_size,SizeUtils.findSizeIndex(fragment.sizes,fragment.settings.getLogoSize())));
            SeekBar bar = (SeekBar) layout.findViewById(R.id.slider_preference_seekbar);
            // Max is the last list index, so 5 sizes give positions 0 to 4. Without a list, the
            // layout's own max stays.
            if (fragment.sizes != null)
                bar.setMax(fragment.sizes.size() - 1);
            // Set after the max, so the stored position is not clamped to a smaller default max.
            bar.setProgress(fragment.settings.getLogoSize());
            // Attached last. Its fromUser check would ignore programmatic changes anyway.
            bar.setOnSeekBarChangeListener(new SizeSeekBarListener(this,messageView));
        }
        return true;
    }
}

/*
 * Opens the camera size dialog when the size preference is clicked. The dialog holds a slider
 * whose positions are indices into the fragment's sizeValues list. selectedIndex is the state the
 * three size classes share: it is seeded here from the stored index, updated by
 * SizeSeekBarListener while the user drags, and saved by SizeDialogCallback on OK. Cancel has no
 * callback, so nothing is stored.
 */
package com.jalrito.screenrecorder.camera;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.SubSettingActivity;
import com.jalrito.screenrecorder.storage.SizeUtils;

class SizePreferenceListener implements Preference.OnPreferenceClickListener {
    final CameraPreferenceFragment fragment;
    public int selectedIndex;

    SizePreferenceListener(CameraPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        FragmentActivity c = fragment.getActivity();
        // Only a SubSettingActivity host gets the dialog, but the click is reported as handled in
        // every case.
        if(c instanceof SubSettingActivity) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(c);
            builder.title(R.string.size);
            builder.customView(R.layout.slider_preference_dialog, true);
            builder.positiveText(android.R.string.ok);
            builder.negativeText(android.R.string.cancel);
            builder.onPositive(new SizeDialogCallback(this));
            MaterialDialog dialog = builder.show();
            View v = dialog.getCustomView();
            final TextView messageView = v.findViewById(R.id.message);
            messageView.setText(fragment.getString(R.string.percent_size,
                    SizeUtils.valueAt(fragment.sizeValues, fragment.settings.getCameraSize())));
            SeekBar seekBar = v.findViewById(R.id.slider_preference_seekbar);
            // The maximum is the last index: for example, five values give slider positions 0 to
            // 4.
            if(fragment.sizeValues != null) seekBar.setMax(fragment.sizeValues.size()-1);
            seekBar.setProgress(fragment.settings.getCameraSize());
            // Because selectedIndex is seeded here, pressing OK without moving the slider saves
            // the same index again.
            selectedIndex = fragment.settings.getCameraSize();
            seekBar.setOnSeekBarChangeListener(new SizeSeekBarListener(this, messageView));
        }
        return true;
    }
}

/*
 * Opens the transparency dialog when the transparency preference is clicked. The dialog holds a
 * slider whose positions are indices into the fragment's transparencyValues list. selectedIndex is
 * the state shared with TransparencySeekBarListener, which updates it while the user drags, and
 * with TransparencyDialogCallback, which saves it on OK. Cancel has no callback, so the stored
 * value is left unchanged.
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

class TransparencyPreferenceListener implements Preference.OnPreferenceClickListener {
    final CameraPreferenceFragment fragment;
    public int selectedIndex;

    TransparencyPreferenceListener(CameraPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        FragmentActivity c = fragment.getActivity();
        // Only a SubSettingActivity host gets the dialog, but the click is reported as handled in
        // every case.
        if(c instanceof SubSettingActivity) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(c);
            builder.title(R.string.transparency);
            builder.customView(R.layout.transparency_preference_dialog, true);
            builder.positiveText(android.R.string.ok);
            builder.negativeText(android.R.string.cancel);
            builder.onPositive(new TransparencyDialogCallback(this));
            MaterialDialog dialog = builder.show();
            View v = dialog.getCustomView();
            final TextView messageView = v.findViewById(R.id.message);
            messageView.setText(fragment.getString(R.string.percent_size,
                    SizeUtils.valueAt(fragment.transparencyValues, fragment.settings.getCameraTransparency())));
            SeekBar seekBar = v.findViewById(R.id.slider_preference_seekbar);
            // The maximum is the last index, so every slider position maps to an element of
            // transparencyValues.
            if(fragment.transparencyValues != null) seekBar.setMax(fragment.transparencyValues.size()-1);
            seekBar.setProgress(fragment.settings.getCameraTransparency());
            // Because selectedIndex is seeded here, OK without a drag saves the current index
            // again.
            selectedIndex = fragment.settings.getCameraTransparency();
            // The listener is attached after setProgress, so the initial position does not pass
            // through it.
            seekBar.setOnSeekBarChangeListener(new TransparencySeekBarListener(this, messageView));
        }
        return true;
    }
}

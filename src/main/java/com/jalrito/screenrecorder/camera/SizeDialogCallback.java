/*
 * Saves the size picked in the slider dialog when OK is pressed. It stores the
 * SizePreferenceListener's selectedIndex through SettingsStore, then reads the stored index back
 * to rebuild the size summary as a percentage.
 */
package com.jalrito.screenrecorder.camera;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.storage.SizeUtils;

class SizeDialogCallback implements MaterialDialog.SingleButtonCallback {
    final SizePreferenceListener listener;

    SizeDialogCallback(SizePreferenceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        listener.fragment.settings.setCameraSize(listener.selectedIndex);
        listener.fragment.sizePref.setSummary(listener.fragment.getResources().getString(R.string.percent_size,
                SizeUtils.valueAt(listener.fragment.sizeValues, listener.fragment.settings.getCameraSize())));
    }
}

/*
 * Saves the transparency picked in the slider dialog when OK is pressed. It stores the
 * TransparencyPreferenceListener's selectedIndex through SettingsStore, then reads the stored
 * index back to rebuild the transparency summary, which uses the same percentage string as size.
 */
package com.jalrito.screenrecorder.camera;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.storage.SizeUtils;

class TransparencyDialogCallback implements MaterialDialog.SingleButtonCallback {
    final TransparencyPreferenceListener listener;

    TransparencyDialogCallback(TransparencyPreferenceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        listener.fragment.settings.setCameraTransparency(listener.selectedIndex);
        listener.fragment.transparencyPref.setSummary(
                listener.fragment.getResources().getString(R.string.percent_size,
                        SizeUtils.valueAt(listener.fragment.transparencyValues, listener.fragment.settings.getCameraTransparency())));
    }
}

package com.jalrito.screenrecorder.camera;

import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.storage.SizeUtils;

import e.a.a.b;
import e.a.a.f_2;

/**
 * Saves the slider position as the logo size. It then refreshes the size text directly instead of
 * waiting for a preference change callback.
 */
class SizeDialogCallback implements f_2.m {
    final SizePreferenceClickListener listener;
 
    SizeDialogCallback(SizePreferenceClickListener listener) {
        this.listener = listener;
    }
 
    @Override public void a(f_2 dialog, b which){
        listener.fragment.settings.setLogoSize(listener.progress);
        listener.fragment.logoSizePreference.O0(listener.fragment.Z().getString(R.string.percent_size, SizeUtils.findSizeIndex(listener.fragment.sizes,listener.fragment.settings.getLogoSize())));
    }
}

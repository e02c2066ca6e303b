/*
 * Positive-button callback of the text-size dialog. It saves the slider index held in the shared
 * TextSizeClickListener to the settings store, then refreshes the size summary.
 */
package com.jalrito.screenrecorder.camera;

import com.jalrito.screenrecorder.storage.SizeUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class SizeConfirmListener implements MaterialDialog.SingleButtonCallback {
    final TextSizeClickListener sizeListener;


    SizeConfirmListener(TextSizeClickListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        sizeListener.fragment.settings.setTextSize2(sizeListener.selectedSize);
        // The summary is rebuilt from the value just stored, so it shows the size that sizeList
        // maps that index to, not the raw index.
        sizeListener.fragment.textSizePref.setSummary(String.valueOf(SizeUtils.getSizeValue(sizeListener.fragment.sizeList, sizeListener.fragment.settings.getTextSize2())));
    }
}

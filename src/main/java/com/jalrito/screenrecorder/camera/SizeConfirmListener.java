package com.jalrito.screenrecorder.camera;

import com.jalrito.screenrecorder.storage.SizeUtils;

import e.a.a.b;
import e.a.a.f_2;

/**
 * On OK, stores the slider position and refreshes the size summary. Cancel leaves the stored size
 * unchanged.
 */
class SizeConfirmListener implements f_2.m {
    final TextSizeClickListener sizeListener;


    SizeConfirmListener(TextSizeClickListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    @Override
    public void a(f_2 dialog, b which) {
        sizeListener.fragment.settings.setTextSize2(sizeListener.selectedSize);
        sizeListener.fragment.textSizePref.O0(String.valueOf(SizeUtils.getSizeValue(sizeListener.fragment.sizeList, sizeListener.fragment.settings.getTextSize2())));
    }
}

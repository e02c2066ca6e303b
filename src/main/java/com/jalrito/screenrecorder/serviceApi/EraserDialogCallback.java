package com.jalrito.screenrecorder.serviceApi;

import com.jalrito.screenrecorder.storage.SizeUtils;

import e.a.a.b;
import e.a.a.f_2;

/**
 * Saves the slider index as the eraser size and re-arms the eraser with the matching pixel width.
 */
class EraserDialogCallback implements f_2.m {
    final EraserButtonListener parent;

    EraserDialogCallback(final EraserButtonListener parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void a(final f_2 dialog, final b which) {
        this.parent.controller.settings.setEraserSize(this.parent.eraserIndex);
        this.parent.controller.drawView.setEraser(SizeUtils.getSize(this.parent.sizes, this.parent.controller.settings.getEraserSize()));
    }
}

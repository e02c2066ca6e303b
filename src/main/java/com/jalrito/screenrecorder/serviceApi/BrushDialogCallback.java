package com.jalrito.screenrecorder.serviceApi;

import com.jalrito.screenrecorder.storage.SizeUtils;

import e.a.a.b;
import e.a.a.f_2;

/**
 * Saves the slider index as the pen size, then re-arms the pen with the saved color and the
 * matching pixel width.
 */
class BrushDialogCallback implements f_2.m {
    final BrushButtonListener parent;

    BrushDialogCallback(final BrushButtonListener parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void a(final f_2 dialog, final b which) {
        this.parent.controller.settings.setPencilSize(this.parent.brushIndex);
        this.parent.controller.drawView.setdraw(this.parent.controller.settings.getPencilColor(), SizeUtils.getSize(this.parent.sizes, this.parent.controller.settings.getPencilSize()));
    }
}

/*
 * On OK in the eraser size dialog, saves the pending eraserIndex as the stored eraser size. It
 * then sets the drawing view's eraser to the size that index selects in sizes. The Cancel button
 * never reaches it.
 */
package com.jalrito.screenrecorder.serviceApi;

import com.jalrito.screenrecorder.storage.SizeUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class EraserDialogCallback implements MaterialDialog.SingleButtonCallback {
    final EraserButtonListener parent;

    EraserDialogCallback(final EraserButtonListener parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void onClick(final MaterialDialog dialog, final DialogAction which) {
        this.parent.controller.settings.setEraserSize(this.parent.eraserIndex);
        this.parent.controller.drawView.setEraser(SizeUtils.getSize(this.parent.sizes, this.parent.controller.settings.getEraserSize()));
    }
}

/*
 * Commits the brush size chosen in the size dialog when OK is pressed. The pending index from
 * BrushButtonListener becomes the stored pencil size, and the drawing view is set back to drawing
 * with the stored color and the size that index selects.
 */
package com.jalrito.screenrecorder.serviceApi;

import com.jalrito.screenrecorder.storage.SizeUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class BrushDialogCallback implements MaterialDialog.SingleButtonCallback {
    final BrushButtonListener parent;

    BrushDialogCallback(final BrushButtonListener parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void onClick(final MaterialDialog dialog, final DialogAction which) {
        this.parent.controller.settings.setPencilSize(this.parent.brushIndex);
        this.parent.controller.drawView.setdraw(this.parent.controller.settings.getPencilColor(), SizeUtils.getSize(this.parent.sizes, this.parent.controller.settings.getPencilSize()));
    }
}

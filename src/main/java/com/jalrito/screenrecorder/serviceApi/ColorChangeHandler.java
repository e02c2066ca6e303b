/*
 * Applies a color picked in the color dialog. It saves the color, switches the drawing view to
 * drawing with that color and the stored pencil size, and tints the color button's frame to match.
 */
package com.jalrito.screenrecorder.serviceApi;

import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import com.jalrito.screenrecorder.storage.SizeUtils;
import com.jalrito.screenrecorder.view.colorpicker.ColorPickerDialog;

class ColorChangeHandler implements ColorPickerDialog.OnColorChangedListener {
    final ColorButtonListener parent;

    ColorChangeHandler(final ColorButtonListener parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void onColorSelected(final int color) {
        // Without a drawing view the choice is dropped and not even saved.
        if (this.parent.controller.drawView != null) {
            this.parent.controller.settings.setPencilColor(color);
            this.parent.controller.drawView.setdraw(this.parent.controller.settings.getPencilColor(), SizeUtils.getSize(this.parent.sizes, this.parent.controller.settings.getPencilSize()));
            // The frame drawable is recolored with the saved color, so the button shows the
            // current pencil color.
            final GradientDrawable drawable = (GradientDrawable) ((FrameLayout) this.parent.controller.colorEditButton.getParent()).getBackground();
            drawable.setColor(this.parent.controller.settings.getPencilColor());
            ((FrameLayout) this.parent.controller.colorEditButton.getParent()).setBackground(drawable);
        }
    }
}

/*
 * Opens the color picker when the color button is tapped, preselecting the stored pencil color and
 * passing a ColorChangeHandler that saves and applies the chosen color.
 */
package com.jalrito.screenrecorder.serviceApi;

import android.view.View;

import com.jalrito.screenrecorder.view.colorpicker.ColorPickerDialog;

import java.util.List;

class ColorButtonListener implements View.OnClickListener {
    final ScreenDrawController controller;
    /**
     * Kept only so ColorChangeHandler can reapply the stored size along with the new color.
     */
    final List sizes;

    ColorButtonListener(final ScreenDrawController controller, final List sizes) {
        super();
        this.controller = controller;
        this.sizes = sizes;
    }

    @Override
    public void onClick(final View v) {
        final ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setOnColorChangedListener(new ColorChangeHandler(this));
        dialog.showDialog(this.controller.service, this.controller.settings.getPencilColor());
    }
}

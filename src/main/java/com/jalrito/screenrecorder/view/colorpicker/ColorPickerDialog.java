/*
 * Builds a dark MaterialDialog whose custom layout holds a GridLayout, and adds one round swatch
 * view per entry of COLORS. Each swatch calls the listener, if one is set, with its own colour and
 * then dismisses the dialog. Cancel closes the dialog without calling the listener.
 */
package com.jalrito.screenrecorder.view.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.jalrito.screenrecorder.R;

/**
 * A grid of colour swatches shown over other apps (it is opened from a service). Tapping one
 * hands its colour to the listener and closes the dialog; the current colour is ringed.
 */
public class ColorPickerDialog {
    /**
     * Sixteen fully opaque ARGB colours, laid out in grid order. A selectedColor that is not in
     * this list gets no ring.
     */
    private static final int[] COLORS = {
            Color.BLACK, Color.WHITE, Color.GRAY, 0xFFF44336,
            0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3,
            0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A,
            0xFFFFEB3B, 0xFFFF9800, 0xFF795548, 0xFF607D8B
    };

    /**
     * Read at click time, so a listener set after showDialog still gets the call.
     */
    private OnColorChangedListener listener;

    public interface OnColorChangedListener {
        void onColorSelected(int color);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void showDialog(Context context, int selectedColor) {
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .theme(Theme.DARK)
                .title(R.string.color_picker_title)
                .customView(R.layout.color_picker_dialog, false)
                .negativeText(android.R.string.cancel)
                .build();
        GridLayout grid = (GridLayout) dialog.getCustomView().findViewById(R.id.color_grid);
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to px: at density 2.0 a swatch is 80 px and its margin 12 px.
        int size = (int) (40 * density);
        int margin = (int) (6 * density);
        for (final int color : COLORS) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(color);
            // Exact int comparison, so the same colour with a different alpha is not ringed. The
            // chosen swatch gets a 4 dp amber stroke, the others 1 dp dark grey.
            swatch.setStroke((int) ((color == selectedColor ? 4 : 1) * density),
                    color == selectedColor ? 0xFFFFC107 : Color.DKGRAY);
            View swatchView = new View(context);
            swatchView.setBackground(swatch);
            swatchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onColorSelected(color);
                    }
                    dialog.dismiss();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatchView, params);
        }
        // Shown from a service, so the dialog needs an overlay window.
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        dialog.show();
    }
}

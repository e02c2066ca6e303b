/*
 * Handles taps on the eraser button of the drawing overlay. If the drawing view is not erasing,
 * the tap switches it to the eraser at the stored eraser size. While it is already erasing, the
 * tap opens a size dialog. The dialog's slider writes a pending index into eraserIndex through
 * EraserSizeSeekListener, and EraserDialogCallback saves it and reapplies the eraser only on OK.
 * The stored eraser size is an index into sizes, kept separately from the pencil size.
 */
package com.jalrito.screenrecorder.serviceApi;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.advertisement.paging.AdFetcher;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.storage.SizeUtils;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.log.DebugLog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.util.List;

class EraserButtonListener implements View.OnClickListener {
    final ScreenDrawController controller;
    /**
     * The same list the controller gives the brush listener, so an index means the same size for
     * both tools.
     */
    final List sizes;
    /**
     * Pending slider index for the open dialog. It is seeded from the stored eraser size, moved by
     * EraserSizeSeekListener and saved by EraserDialogCallback on OK; Cancel discards it.
     */
    public int eraserIndex;

    EraserButtonListener(final ScreenDrawController controller, final List sizes) {
        super();
        this.controller = controller;
        this.sizes = sizes;
    }

    @Override
    public void onClick(final View v) {
        // The eraser frame turns green and the brush frame red, the reverse of the brush listener,
        // which marks the eraser as the active tool.
        final GradientDrawable background = (GradientDrawable) ((FrameLayout) this.controller.eraserButton.getParent()).getBackground();
        background.setColor(ContextCompat.getColor(this.controller.service, R.color.fab_clans_green));
        ((FrameLayout) this.controller.eraserButton.getParent()).setBackground(background);
        final GradientDrawable drawable = (GradientDrawable) ((FrameLayout) this.controller.brushButton.getParent()).getBackground();
        drawable.setColor(ContextCompat.getColor(this.controller.service, R.color.fab_clans_red));
        ((FrameLayout) this.controller.brushButton.getParent()).setBackground(drawable);
        // A tap that finds the view not erasing only switches tools. A tap while it is already
        // erasing opens the size dialog.
        if (this.controller.drawView != null && !this.controller.drawView.isErasing()) {
            // setEraser takes only a size; the pencil color stays stored for the next switch back
            // to the brush.
            this.controller.drawView.setEraser(SizeUtils.getSize(this.sizes, this.controller.settings.getEraserSize()));
        } else
            try {
                // The ad is optional; a null loader leaves the ad slot empty.
                final NativeAdLoader adLoader = AdFetcher.getInstance(this.controller.service.getApplicationContext()).obtainAd(NativeAdLoader.AdStyle.NOBANNER);
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this.controller.service);
                // The dialog cannot be dismissed by tapping outside, so it ends through a button
                // or an ad tap, and each of these frees the ad.
                builder.cancelable(false);
                builder.theme(Theme.DARK);
                builder.customView(R.layout.slider_pencil_dialog, true);
                builder.positiveText(android.R.string.ok);
                builder.negativeText(android.R.string.cancel);
                // OK commits eraserIndex. onAny runs for every button and frees the ad.
                builder.onPositive(new EraserDialogCallback(this));
                builder.onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, final DialogAction which) {
                        DebugLog.verbose(getClass().getCanonicalName(), "onAny");
                        if (adLoader != null)
                            adLoader.destroy();
                    }
                });
                final MaterialDialog dialog = builder.build();
                if (adLoader != null) {
                    // The ad slot is cleared before adding, so it holds no more than this ad view.
                    FrameLayout ad_layout = (FrameLayout) dialog.getCustomView().findViewById(R.id.ad_layout);
                    View adView = adLoader.showAd();
                    // Tapping the ad closes the dialog, which runs no button callback, so the ad
                    // is freed here. A failure is only logged.
                    adLoader.setClickListener(() -> {
                        try {
                            dialog.dismiss();
                            adLoader.destroy();
                        } catch (Exception e) {
                            MainApplication.logException(e);
                        }
                    });

                    if (ad_layout != null && adView != null) {
                        ad_layout.removeAllViews();
                        ad_layout.addView(adView);
                    }
                }
                dialog.getCustomView().setPadding(0, 0, 0, 0);
                // Set before show(), because a dialog shown from a service context needs an
                // overlay window type rather than an activity window.
                dialog.getWindow().setType(MainService.overlayWindowType());
                dialog.show();
                final View view = dialog.getCustomView();
                final TextView customView = (TextView) view.findViewById(R.id.message);
                // The label starts at the pixel size of the stored index, the same index the
                // slider is seeded with below.
                customView.setText(this.controller.service.getString(R.string.eraser_px_size, SizeUtils.getSize(this.sizes, this.controller.settings.getEraserSize())));
                final SeekBar eraserSeekBar = (SeekBar) view.findViewById(R.id.slider_seekbar);
                // The maximum is the last index: with eight sizes, progress runs 0 to 7, and each
                // value is a valid sizes index.
                if (this.sizes != null)
                    eraserSeekBar.setMax(this.sizes.size() - 1);
                // Seeded so that pressing OK straight away saves the unchanged size.
                this.eraserIndex = this.controller.settings.getEraserSize();
                eraserSeekBar.setProgress(this.controller.settings.getEraserSize());
                // Attached after setProgress; the listener acts only on user moves in any case.
                eraserSeekBar.setOnSeekBarChangeListener(new EraserSizeSeekListener(this, customView));
            } catch (Exception e) {
                // Failures while building or showing the dialog are logged and otherwise ignored.
                MainApplication.logException(e);
            }
    }
}

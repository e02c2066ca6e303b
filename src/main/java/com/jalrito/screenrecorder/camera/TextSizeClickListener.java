/*
 * Opens the text-size dialog: a slider whose positions are indexes into the fragment's sizeList,
 * with a label showing the size mapped to the current index. The nested seek-bar listener updates
 * selectedSize and the label while the user drags. SizeConfirmListener reads selectedSize only
 * when OK is pressed, so the stored setting changes only on confirmation.
 */
package com.jalrito.screenrecorder.camera;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.SubSettingActivity;
import com.jalrito.screenrecorder.storage.SizeUtils;

class TextSizeClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Source of settings, sizeList and textSizePref for this listener, the seek-bar listener and
     * SizeConfirmListener.
     */
    final TextSettingFragment fragment;


    /**
     * Index into sizeList picked on the slider. The seek-bar listener writes it and
     * SizeConfirmListener reads it.
     */
    public int selectedSize;

    TextSizeClickListener(TextSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final FragmentActivity activity = fragment.getActivity();

        if (activity instanceof SubSettingActivity) {
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity);

            dialogBuilder.title(R.string.size);

            dialogBuilder.customView(R.layout.slider_preference_dialog, true);

            dialogBuilder.positiveText(android.R.string.ok);

            dialogBuilder.negativeText(android.R.string.cancel);

            dialogBuilder.onPositive(new SizeConfirmListener(this));

            MaterialDialog materialDialog = dialogBuilder.show();

            // The label and slider are looked up in the dialog's custom view, inflated from
            // slider_preference_dialog.
            View dialogView = materialDialog.getCustomView();
            final TextView sizeView = dialogView.findViewById(R.id.message);
            sizeView.setText(String.valueOf(SizeUtils.getSizeValue(fragment.sizeList, fragment.settings.getTextSize2())));


            SeekBar seekBar = dialogView.findViewById(R.id.slider_preference_seekbar);
            if (fragment.sizeList != null) {
                // The range is 0 to sizeList.size() - 1; with 21 entries that is 0 to 20. With a
                // null list the layout's own max is kept.
                seekBar.setMax(fragment.sizeList.size() - 1);
            }
            seekBar.setProgress(fragment.settings.getTextSize2());
            // Start from the stored size so confirming without dragging keeps it
            selectedSize = fragment.settings.getTextSize2();

            // Attached last, so setting the initial progress above cannot change selectedSize.
            seekBar.setOnSeekBarChangeListener(new SizeSeekBarListener(this, sizeView));
        }

        return true;
    }

    static class SizeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final TextSizeClickListener clickListener;
        final TextView sizeView;

        SizeSeekBarListener(TextSizeClickListener clickListener, TextView sizeView) {
            this.clickListener = clickListener;
            this.sizeView = sizeView;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic progress changes are ignored, so only a drag changes the pending size.
            if (fromUser) {
                clickListener.selectedSize = progress;
                // For example, dragging to position 5 stores index 5 and shows
                // SizeUtils.getSizeValue(sizeList, 5).
                sizeView.setText(String.valueOf(SizeUtils.getSizeValue(clickListener.fragment.sizeList, clickListener.selectedSize)));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}

package com.jalrito.screenrecorder.camera;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.SubSettingActivity;
import com.jalrito.screenrecorder.storage.SizeUtils;

import e.a.a.f_2;

/**
 * Opens the size slider dialog and holds the position chosen so far. SizeConfirmListener stores
 * that position when OK is pressed.
 */
class TextSizeClickListener implements Preference.OnPreferenceClickListener {
    final TextSettingFragment fragment;


    public int selectedSize;

    TextSizeClickListener(TextSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final FragmentActivity activity = fragment.C();

        if (activity instanceof SubSettingActivity) {
            f_2.d_2 dialogBuilder = new f_2.d_2(activity);

            dialogBuilder.O(R.string.size);

            dialogBuilder.j(R.layout.slider_preference_dialog, true);

            dialogBuilder.H(android.R.string.ok);

            dialogBuilder.z(android.R.string.cancel);

            dialogBuilder.G(new SizeConfirmListener(this));

            f_2 materialDialog = dialogBuilder.L();

            View dialoView = materialDialog.l();
            final TextView sizeView = dialoView.findViewById(R.id.message);
            sizeView.setText(String.valueOf(SizeUtils.getSizeValue(fragment.sizeList, fragment.settings.getTextSize2())));


            SeekBar seekBar = dialoView.findViewById(R.id.slider_preference_seekbar);
            if (fragment.sizeList != null) {
                // The range is 0 to sizeList.size() - 5; with 20 entries that is 0 to 15. With a
                // null list the layout's own max is kept.
                seekBar.setMax(fragment.sizeList.size() - 5);
            }
            seekBar.setProgress(fragment.settings.getTextSize2());
            // Start from the stored size so confirming without dragging keeps it
            selectedSize = fragment.settings.getTextSize2();

            seekBar.setOnSeekBarChangeListener(new SizeSeekBarListener(this, sizeView));
        }

        return true;
    }
}

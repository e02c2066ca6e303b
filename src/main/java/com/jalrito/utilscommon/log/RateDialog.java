/*
 * Shows a star-rating dialog whose positive button opens the app's store rating for four stars or
 * more and a feedback web page for fewer. The positive button stays disabled until a nonzero
 * rating is chosen, and its label switches between five_stars and feedback as the rating crosses
 * 4. An optional RateListener hears both buttons before any navigation happens.
 */
package com.jalrito.utilscommon.log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.AppCompatRatingBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.storage.MediaUtils;

public class RateDialog {
    private MaterialDialog dialog;
    private final Context context;
    private RateListener listener;
    private AppCompatRatingBar ratingBar;
    /**
     * Set by setListener; it also switches the negative label from cancel to exit, so setListener
     * must come before show.
     */
    private boolean hasListener = false;

    public RateDialog(Context context) {

        this.context = context;
    }

    public interface RateListener {
        void onPositive();

        void onNegative();
    }

    public RateDialog setListener(RateListener listener) {
        hasListener = true;
        this.listener = listener;
        return this;
    }

    public void show() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.customView(R.layout.rate_layout, false);
        builder.positiveText(R.string.five_stars);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // The listener runs before the page opens, so a caller's reaction to rating
                // happens even if navigation leaves the app.
                if (hasListener && listener != null) {
                    listener.onPositive();
                }
                // high ratings go to the store, lower ones to the feedback page
                if (ratingBar != null && ratingBar.getRating() >= 4f) {
                    MediaUtils.rateApp(context);
                } else {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/rateScreenRecorder")));
                }
            }
        });
        builder.negativeText(hasListener ? R.string.exit : R.string.cancel);
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                if (hasListener && listener != null) {
                    listener.onNegative();
                }
            }
        });
        builder.cancelable(true);
        // The dialog has to be built before its custom view and action buttons can be reached
        // below.
        dialog = builder.build();

        dialog.getCustomView().setPadding(0, 0, 0, 0);
        ratingBar = dialog.getCustomView().findViewById(R.id.ratingBar);
        // Starts disabled so nothing is sent before the user picks a rating.
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // For example, 4.5 enables the button labeled five_stars, 2 enables it labeled
            // feedback, and clearing back to 0 disables it again.
            if (rating == 0) {
                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
            } else if (rating >= 4f) {
                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                dialog.getActionButton(DialogAction.POSITIVE).setText(R.string.five_stars);
            } else {
                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                dialog.getActionButton(DialogAction.POSITIVE).setText(R.string.feedback);

            }
        });
        dialog.show();

    }
}

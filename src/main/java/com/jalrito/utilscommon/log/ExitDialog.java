/*
 * Asks the user to confirm leaving the app, sometimes showing a rating prompt instead, and reports
 * the confirmation through ExitListener. Set the listener before calling showRateOrExit; without
 * one, both dialogs still show but confirming does nothing.
 */
package com.jalrito.utilscommon.log;

import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.storage.MediaUtils;
import com.jalrito.utilscommon.prefs.SettingsStore;

import java.util.Random;

public class ExitDialog {
    private final Context context;
    private ExitListener listener;

    public ExitDialog(Context context) {
        this.context = context;
    }

    public interface ExitListener {
        void onConfirmed();
    }

    /**
     * Only OK reaches the listener; Cancel just closes the dialog.
     */
    private void showExitDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.iconRes(R.mipmap.ic_launcher);
        builder.title(context.getResources().getString(R.string.exit));
        builder.content(context.getResources().getString(R.string.are_you_sure));
        builder.positiveText(android.R.string.ok);
        builder.negativeText(R.string.cancel);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                if (listener != null) {
                    listener.onConfirmed();
                }
            }
        });
        builder.show();
    }

    public ExitDialog setListener(ExitListener listener) {
        this.listener = listener;
        return this;

    }

    /**
     * The rating prompt needs a network, rating eligibility in settings, the rate-review flag
     * still on and a one-in-five random draw, since nextInt(5) returns 0 to 4 and only 1 passes.
     * If any check fails, the plain exit dialog is shown instead.
     */
    public void showRateOrExit() {
        if (RecommendManager.getInstance().isNetworkAvailable(context)) {
            SettingsStore prefs = new SettingsStore(context);
            if (MediaUtils.isRatingEligible(prefs)) {
                if (new Random().nextInt(5) == 1 && prefs.getRateReview()) {
                    RateDialog dialog = new RateDialog(context);
                    dialog.setListener(new RateDialog.RateListener() {
                        @Override
                        public void onPositive() {
                            prefs.setRateReview(false);
                        }

                        @Override
                        public void onNegative() {
                            if (listener != null) {
                                listener.onConfirmed();
                            }
                        }
                    });
                    dialog.show();
                    return;
                }
            }
        }
        showExitDialog();

    }
}

/*
 * Tests ExitDialog and RateDialog from a plain AppCompatActivity, finding each shown
 * MaterialDialog through ShadowDialog and pressing its action buttons. With no active network,
 * showRateOrExit is expected to show the are_you_sure text and to call the exit listener only
 * after the positive button. The RateDialog's positive button text and target depend on the
 * rating: 4 gives the five_stars label and the app's market page, and 3 gives the feedback label
 * and an https page. Its negative button is labelled exit and reaches onNegative.
 */
package com.jalrito.utilscommon.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {

    private static MaterialDialog latestDialog() {
        // Idling first lets a show posted to the main looper happen before the latest dialog is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        // Idling after the click lets the button's handling, such as starting an activity or
        // calling the listener, finish before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exitAsksToConfirm() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The active network is cleared before showRateOrExit, and the test then expects the
        // are_you_sure text as the dialog content.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<String> calls = new ArrayList<>();

        new ExitDialog(activity).setListener(() -> calls.add("exit")).showRateOrExit();
        MaterialDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.are_you_sure), dialog.getContentView().getText().toString());
        // Showing the dialog must not call the listener by itself.
        assertTrue(calls.isEmpty());

        click(dialog, DialogAction.POSITIVE);
        assertEquals(List.of("exit"), calls);
    }

    @Test
    public void highRatingsOpenTheStoreAndLowOnesTheFeedbackPage() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> calls = new ArrayList<>();
        RateDialog.RateListener listener = new RateDialog.RateListener() {
            @Override
            public void onPositive() {
                calls.add("rated");
            }

            @Override
            public void onNegative() {
                calls.add("exit");
            }
        };

        new RateDialog(activity).setListener(listener).show();
        MaterialDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.exit), dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        ((RatingBar) dialog.getCustomView().findViewById(R.id.ratingBar)).setRating(4);
        // No idle runs between setting the rating and this assert, so the button text must change
        // as soon as the rating does.
        assertEquals(activity.getString(R.string.five_stars), dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        click(dialog, DialogAction.POSITIVE);
        // getNextStartedActivity takes the intent off the shadow's queue, so the later feedback
        // check sees only its own intent.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());

        new RateDialog(activity).setListener(listener).show();
        dialog = latestDialog();
        ((RatingBar) dialog.getCustomView().findViewById(R.id.ratingBar)).setRating(3);
        assertEquals(activity.getString(R.string.feedback), dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        click(dialog, DialogAction.POSITIVE);
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        // Only the https scheme of the feedback page is checked.
        assertTrue(feedback.getDataString().startsWith("https://"));

        new RateDialog(activity).setListener(listener).show();
        click(latestDialog(), DialogAction.NEGATIVE);
        // Both positive clicks, at ratings 4 and 3, reached onPositive, and the negative click on
        // the third dialog reached onNegative.
        assertEquals(List.of("rated", "rated", "exit"), calls);
    }
}

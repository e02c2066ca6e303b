/*
 * Robolectric tests drive RewardedAdController through its unlock dialog. requestUnlockWithKey
 * returns true and shows a MaterialDialog whose positive button is disabled until the main looper
 * is idled and an ad has loaded. Clicking that button shows the ad, stores the unlock in
 * SettingsStore and calls the reward listener. AdsHost helpers build the activity, ban network
 * keys, fix a network order and set the premium flag, which steers which ad can load. Each load or
 * show step is followed by idle(), so the dialog state asserted next has already changed.
 */
package com.jalrito.advertisement.ads;

import static com.jalrito.advertisement.AdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.advertisement.AdsHost;
import com.jalrito.screenrecorder.R;
import com.jalrito.utilscommon.prefs.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdControllerTest {
    private AppCompatActivity activity;
    /**
     * One string per reward callback. The shared controller's listener appends label and amount
     * joined together, which the first test expects to read "reward1".
     */
    private final List<String> rewards = new ArrayList<>();
    private RewardedAdController controller;

    @Before
    public void setUp() {
        activity = AdsHost.activity();
        // Built afresh before every test. It is used only where a test does not need its own
        // controller.
        controller = new RewardedAdController(activity).setRewardListener((label, amount) -> rewards.add(label + amount));
    }

    @Test
    public void watchingTheAdUnlocksTheFeatureOnceAndForAll() {
        assertTrue(controller.requestUnlockWithKey("logo", "Unlock the logo"));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Disabled because no rewarded ad has loaded yet; the idle() below lets loading finish and
        // enables it.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        idle();
        assertTrue(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Reads the flag through a fresh SettingsStore instance, so the unlock must be stored
        // where any instance sees it, not kept inside the controller.
        assertTrue(new SettingsStore(activity).isFeatureUnlocked("logo"));
        assertEquals(List.of("reward1"), rewards);

        // an unlocked key asks nothing
        assertFalse(controller.requestUnlockWithKey("logo", "Unlock the logo"));
        // The same latest dialog means the refused request opened none.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void eachNetworkInTurnGrantsTheRewardAndWhenNoneLoadsAnInterstitialStandsIn() {
        // Ban keys understood by AdsHost.ban. Banning keys[i] after round i forces round i+1 onto
        // the next network, so each round proves that one network can grant the reward.
        String[] keys = {"admob_rewarded", "facebook_rewarded", "mopub_rewarded"};
        for (int i = 0; i < keys.length; i++) {
            // A new controller and a new feature key each round, because an already unlocked key
            // makes requestUnlockWithKey return false without a dialog.
            RewardedAdController next = new RewardedAdController(activity)
                    .setRewardListener((label, amount) -> rewards.add(label));
            assertTrue(next.requestUnlockWithKey("feature" + i, "Unlock"));
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            idle();
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            idle();
            assertTrue(keys[i], new SettingsStore(activity).isFeatureUnlocked("feature" + i));
            AdsHost.ban(activity, keys[i]);
        }

        // All three networks are banned here. The dialog still opens, but after loading its title
        // is failed_load_ads, its positive button is enabled and camera stays locked.
        assertTrue(controller.requestUnlockWithKey("camera", "Unlock the camera"));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        idle();
        assertEquals(activity.getString(R.string.failed_load_ads), ((android.widget.TextView) dialog.findViewById(com.afollestad.materialdialogs.R.id.md_title)).getText().toString());
        assertTrue(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        assertFalse(new SettingsStore(activity).isFeatureUnlocked("camera"));
        // with no rewarded ad to show, an interstitial is shown instead
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // The last event logged to Firebase Analytics names, in item_name, the ad kind that was
        // shown.
        List<android.os.Bundle> events = com.google.firebase.analytics.FirebaseAnalytics.getInstance(activity).getLoggedParams();
        assertEquals("INTERSTITIAL_ADMOB", events.get(events.size() - 1).getString("item_name"));
    }

    @Test
    public void theFixedOrdersLeadWithTheirNetworkAndASixDigitOrderThatEndsWithoutGivingUpStillFails() {
        // Each pair is the order value given to AdsHost.order and the item_name expected for the
        // rewarded ad shown under that order.
        String[][] orders = {{"200", "REWARDED_FACEBOOK"}, {"300", "REWARDED_MOPUB"}};
        for (String[] order : orders) {
            AdsHost.order(activity, Long.parseLong(order[0]));
            RewardedAdController next = new RewardedAdController(activity);
            assertTrue(next.requestUnlockWithKey("feature" + order[0], "Unlock"));
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            idle();
            assertTrue(order[0], dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            idle();
            assertTrue(order[0], new SettingsStore(activity).isFeatureUnlocked("feature" + order[0]));
            List<android.os.Bundle> events = com.google.firebase.analytics.FirebaseAnalytics.getInstance(activity).getLoggedParams();
            assertEquals(order[1], events.get(events.size() - 1).getString("item_name"));
        }

        // A six-digit order; with every rewarded network banned, the dialog still ends on the
        // failure title.
        AdsHost.order(activity, 123000);
        AdsHost.ban(activity, "admob_rewarded", "facebook_rewarded", "mopub_rewarded");
        assertTrue(controller.requestUnlockWithKey("camera", "Unlock the camera"));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        idle();
        assertTrue(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        assertEquals(activity.getString(R.string.failed_load_ads), ((android.widget.TextView) dialog.findViewById(com.afollestad.materialdialogs.R.id.md_title)).getText().toString());
    }

    @Test
    public void anAdFreeUserIsAskedNothing() {
        // Setting premium in the prefs that AdsHost exposes makes the request return false, with
        // no dialog.
        AdsHost.prefs(activity).edit().putBoolean("premium", true).apply();
        assertFalse(controller.requestUnlockWithKey("logo", "Unlock the logo"));
    }
}

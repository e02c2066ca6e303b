/*
 * Loads a rewarded video from AdMob, Facebook or MoPub in an order taken from settings, shows a
 * progress dialog while loading, and unlocks a feature or notifies a listener once the reward is
 * earned. requestUnlockWithKey or requestUnlock opens the dialog and calls startAdSequence, which
 * picks a sequence and calls chooseNextAd. Each load failure or banned ad unit calls chooseNextAd
 * again to advance to the next network, and the last step turns the dialog into a failure notice.
 * The first network to load sets adReady and shownNetwork and enables the dialog button, whose
 * click shows that network's ad. Completion callbacks from every network go through grantReward.
 */
package com.jalrito.advertisement.ads;

import android.app.Activity;
import android.view.View;

import ads.interstitial.core.manager.InterstitialAdController;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.jalrito.advertisement.consent.AdInitializer;
import com.jalrito.screenrecorder.R;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedAdListener;
import com.mopub.mobileads.MoPubRewardedAds;

import java.util.Random;
import java.util.Set;

public class RewardedAdController {
    private final Activity activity;
    private String placement;
    private com.afollestad.materialdialogs.MaterialDialog dialog;
    private boolean rewarded;
    /**
     * Number of networks tried in the current run; startAdSequence resets it to 0 and chooseNextAd
     * increments it before each pick, so the first pick uses step 1.
     */
    private int step;
    /**
     * Either 100, 200 or 300, naming a fixed order, or a six-digit number read one digit per step;
     * the constructor starts it at 100.
     */
    private int sequence;

    private boolean adReady = false;
    /**
     * Compared against literal network names in showRewardedAd; this default matches none of them,
     * so showing before any load only logs the event.
     */
    private String shownNetwork = "REWARDED_NO_THING";
    private final SettingsStore config;
    private RewardedVideoAd facebookAd;
    private RewardedAd admobAd;
    private RewardListener listener;

    public RewardedAdController(Activity activity) {
        this.activity = activity;
        config = new SettingsStore(activity);
        sequence = 100;
    }

    /**
     * Called by every load-success callback, even when another network already claimed adReady. It
     * hides the spinner and enables the positive button so onUnlockClicked can show the ad. It
     * does nothing when no dialog was opened, for example when startAdSequence is called on its
     * own.
     */
    private void updateDialogReady() {
        if (dialog != null) {
            dialog.getProgressBar().setVisibility(View.GONE);
            dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).setEnabled(true);
        }
    }

    /**
     * An ad unit id of literally banned skips MoPub and moves straight to the next step. Otherwise
     * the listener is registered before the load so its callbacks reach this instance.
     */
    private void loadMopubAd() {
        if (!config.getMopubRewardedId().equals("banned")) {
            MoPubRewardedAds.setRewardedAdListener(new MoPubRewardedAdListener() {
                @Override
                public void onRewardedAdLoadSuccess(String adUnitId) {
                    DebugLog.verbose("RewardedAds", activity.getClass().getSimpleName() + ": video ad is loadedUpdateUi and ready to be displayed! Rewarded mopub");
                    // Only the first network to load claims shownNetwork; adReady stays true
                    // until showRewardedAd clears it.
                    if (!adReady) {
                        DebugLog.verbose("RewardedAds", activity.getClass().getSimpleName() + ": Display rewarded mopub ");
                        shownNetwork = "REWARDED_MOPUB";
                        adReady = true;
                    }
                    updateDialogReady();
                }

                @Override
                public void onRewardedAdStarted(String adUnitId) {

                }

                @Override
                public void onRewardedAdClicked(String adUnitId) {

                }

                @Override
                public void onRewardedAdShowError(String adUnitId, MoPubErrorCode errorCode) {

                }

                @Override
                public void onRewardedAdClosed(String adUnitId) {

                }

                @Override
                public void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward reward) {
                    DebugLog.verbose("RewardedAds", activity.getClass().getSimpleName() + ": Rewarded video completed! mopub");
                    grantReward(reward.getLabel(), reward.getAmount());
                }

                @Override
                public void onRewardedAdLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
                    DebugLog.verbose("RewardedAds", activity.getClass().getSimpleName() + ": ad failed to load Rewarded mopub:" + errorCode.name());
                    MainApplication.logAdFail("REWARDED_MOPUB", activity.getClass().getSimpleName() + errorCode.getIntCode());
                    // A load failure advances the sequence to the next network.
                    chooseNextAd();
                }
            });
            MoPubRewardedAds.loadRewardedAd(config.getMopubRewardedId());
        } else {
            DebugLog.verbose("RewardedAds", activity.getClass().getSimpleName() + ": banned  Display rewarded Mopub ");
            chooseNextAd();
        }
    }

    /**
     * Shared by the completion paths of all three networks. With a placement set, the feature is
     * stored as unlocked, so a later requestUnlockWithKey for it returns false. rewarded stays
     * true for the life of this object, so requestUnlock opens no more dialogs afterward.
     */
    private void grantReward(String label, int amount) {
        if (placement != null) {
            config.unlockFeature(placement);
        }
        rewarded = true;
        if (listener != null) {
            listener.onReward(label, amount);
        }
    }

    /**
     * Returns false without opening anything when the user is ad-free or an ad has already loaded
     * and not yet been shown. Otherwise it opens a dialog whose positive button stays disabled
     * until a load succeeds or every network fails, and only then starts loading.
     */
    private boolean showUnlockDialog(String title) {
        if (!config.isAdFree() && !adReady) {
            com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity);
            builder.title(title);
            builder.progress(true, 100);
            builder.progressIndeterminateStyle(true);
            // The button reads unlock only for a keyed request and OK otherwise.
            builder.positiveText((placement != null) ? R.string.unlock : android.R.string.ok);
            builder.negativeText(R.string.cancel);
            builder.onPositive(this::onUnlockClicked);

            dialog = builder.show();
            dialog.getProgressBar().setVisibility(View.VISIBLE);
            dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).setEnabled(false);

            // Loading starts after dialog is assigned, so load callbacks find the dialog to
            // update.
            startAdSequence();
            return true;
        }
        return false;
    }

    private void loadAdmobAd() {
        // Same banned rule as MoPub: a banned id skips AdMob immediately.
        if (!config.getAdmobRewardedId().equals("banned")) {
            DebugLog.verbose("RewardedAds", activity.getClass().getSimpleName() + ": load admobAd");
            RewardedAd.load(activity, config.getAdmobRewardedId(), AdInitializer.Companion.createAdRequest(activity),
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                            MainApplication.logAdFail("REWARDED_ADMOB", activity.getClass().getSimpleName() + errorCode.c());

                            chooseNextAd();
                            admobAd = null;
                        }

                        @Override
                        public void onAdLoaded(RewardedAd rewardedAd) {
                            // The ad is stored even if another network already claimed adReady,
                            // but showRewardedAd uses it only when shownNetwork is REWARDED_ADMOB.
                            admobAd = rewardedAd;
                            DebugLog.verbose("RewardedAds", activity.getClass().getSimpleName() + ": Ad triggered loadedUpdateUi Admob ");
                            if (!adReady) {
                                shownNetwork = "REWARDED_ADMOB";
                                adReady = true;
                            }
                            updateDialogReady();
                        }
                    });
        } else {
            DebugLog.verbose("RewardedAds", activity.getClass().getSimpleName() + ": banned  Display rewarded admob ");
            chooseNextAd();
        }
    }

    // Each digit of a six-digit sequence picks the network for that step:
    // 1 AdMob, 2 Facebook, 3 MoPub, 4 (or any other digit) give up. Sequence 100 uses that order,
    // 200 starts with Facebook and 300 with MoPub.
    private void chooseNextAd() {
        // Loading and dialog updates happen on the UI thread; runOnUiThread runs the body at once
        // when already on that thread and posts it otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                step++;

                // Digit path: step n reads the nth digit. For 213000 the steps load Facebook,
                // AdMob and MoPub, then digit 0 falls to the default and reports failure. A step
                // past the sixth digit makes charAt throw, and the catch below also reports
                // failure, so the dialog never keeps spinning.
                if (sequence > 100000 && sequence < 999999) {
                    try {
                        DebugLog.verbose(getClass().getSimpleName(), "chooseAd" + step + " vs " + (String.valueOf(sequence).charAt(step - 1)));
                        int network = Integer.parseInt(String.valueOf(String.valueOf(sequence).charAt(step - 1)));
                        switch (network) {
                            case 1:
                                loadAdmobAd();
                                break;
                            case 2:
                                loadFacebookAd();
                                break;
                            case 3:
                                loadMopubAd();
                                break;
                            case 4:
                            default:
                                onAllAdsFailed();
                                break;
                        }
                    } catch (Exception e) {
                        MainApplication.logException(e);
                        onAllAdsFailed();
                    }

                } else {
                    DebugLog.verbose("RewardedAds", activity.getClass().getSimpleName() + ": choose" + sequence + "step" + step);

                    // Fixed orders: a sequence other than 100, 200 or 300, or a step above 4,
                    // matches no case and loads nothing.
                    switch (sequence) {
                        default:
                            break;
                        case 100:
                            switch (step) {
                                default:
                                    break;
                                case 1:
                                    loadAdmobAd();
                                    break;
                                case 2:
                                    loadFacebookAd();
                                    break;
                                case 3:
                                    loadMopubAd();
                                    break;
                                case 4:
                                    onAllAdsFailed();
                                    break;
                            }
                            break;
                        case 200:
                            switch (step) {
                                default:
                                    break;
                                case 1:
                                    loadFacebookAd();
                                    break;
                                case 2:
                                    loadAdmobAd();
                                    break;
                                case 3:
                                    loadMopubAd();
                                    break;
                                case 4:
                                    onAllAdsFailed();
                                    break;
                            }
                            break;
                        case 300:
                            switch (step) {
                                default:
                                    break;
                                case 1:
                                    loadMopubAd();
                                    break;
                                case 2:
                                    loadAdmobAd();
                                    break;
                                case 3:
                                    loadFacebookAd();
                                    break;
                                case 4:
                                    onAllAdsFailed();
                                    break;
                            }
                            break;
                    }
                }

            }
        });
    }

    /**
     * A banned id skips Facebook. Otherwise a fresh ad object is created and loaded with its own
     * listener.
     */
    private void loadFacebookAd() {

        if (!config.getFacebookRewardedId().equals("banned")) {
            DebugLog.verbose("RewardedAds", activity.getClass().getSimpleName() + ": load facebookAd");
            // Each load creates a new instance; the previous one is released first.
            if (facebookAd != null) {
                facebookAd.destroy();
            }
            facebookAd = new RewardedVideoAd(activity, config.getFacebookRewardedId());

            // Create the listener object
            RewardedVideoAdListener listener = new RewardedVideoAdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    // Rewarded video ad failed to load
                    DebugLog.error("RewardedAds", " ad failed to load Rewarded Facebook: " + error.getErrorMessage());
                    MainApplication.logAdFail("REWARDED_FACEBOOK", activity.getClass().getSimpleName() + error.getErrorMessage());


                    chooseNextAd();
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Rewarded video ad is loadedUpdateUi and ready to be displayed
                    DebugLog.debug("RewardedAds", "video ad is loadedUpdateUi and ready to be displayed! Rewarded Facebook");

                    if (!adReady) {
                        DebugLog.verbose("RewardedAds", activity.getClass().getSimpleName() + ": Display rewarded Admob ");
                        shownNetwork = "REWARDED_FACEBOOK";
                        adReady = true;
                    }
                    updateDialogReady();
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Rewarded video ad clicked
                    DebugLog.debug("RewardedAds", "video ad clicked! Rewarded Facebook");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Rewarded video ad impression

                }

                @Override
                public void onRewardedVideoCompleted() {
                    DebugLog.debug("RewardedAds", "Rewarded video completed!");
                    // Rewarded Video View Complete - the video has been played to the end.
                    grantReward("rewarded", 1);
                }

                @Override
                public void onRewardedVideoClosed() {
                    DebugLog.debug("RewardedAds", "Rewarded video ad closed!");
                    // The Rewarded Video ad was closed
                }
            };

            facebookAd.loadAd(
                    facebookAd.buildLoadAdConfig()
                            .withAdListener(listener)
                            .build());
        } else {

            DebugLog.verbose("RewardedAds", activity.getClass().getSimpleName() + ": banned  Display rewarded facebook ");
            chooseNextAd();
        }

    }

    /**
     * Turns the open dialog into a failure notice by hiding the spinner, replacing the title, and
     * relabelling and enabling the positive button.
     */
    private void showLoadFailure() {
        if (dialog != null) {
            dialog.getProgressBar().setVisibility(View.GONE);
            dialog.setTitle(activity.getString(R.string.failed_load_ads));
            dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).setText(android.R.string.ok);
            dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).setEnabled(true);
        }
    }

    private void onAllAdsFailed() {
        MainApplication.logAdEvent("Rewarded NoThing", activity.getClass().getSimpleName());
        // failed to load ads
        showLoadFailure();
    }

    /**
     * AdMob reward callback passed to show; the type and amount come from the RewardItem.
     */
    private void onAdmobReward(RewardItem rewardItem) {
        MainApplication.logAdEvent("REWARDED_ADMOB", activity.getClass().getSimpleName());
        DebugLog.verbose("RewardedAds", activity.getClass().getSimpleName() + ": Ad triggered reward Admob " + rewardItem.getType() + " " + rewardItem.getAmount());
        grantReward(rewardItem.getType(), rewardItem.getAmount());

    }

    /**
     * Positive button handler. With a loaded ad it shows that ad. Otherwise, as after every
     * network has failed, it shows an interstitial instead.
     */
    private void onUnlockClicked(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        if (isAdReady()) {
            showRewardedAd();
        } else {
            InterstitialAdController.getInstance(activity.getApplication()).showAd(activity);
        }
    }

    /**
     * Does nothing for ad-free users. Exactly 100, 200 or 300 is used as is. Other values from 1
     * to 999 pick randomly between 100 and 200. Values strictly between 100000 and 999999 are used
     * as digit sequences. Anything else, including 0 and negatives, falls back to 100.
     */
    public void startAdSequence() {
        if (!config.isAdFree()) {
            // Restarting from step 0 lets a repeated call run the whole order again from the first
            // network.
            step = 0;
            // setup sequence
            int choice = (int) config.getRewardedSequence();
            if ((choice > 0 && choice < 1000)) {
                switch (choice) {
                    case 100:
                        sequence = choice;
                        break;
                    case 200:
                        sequence = choice;
                        break;
                    case 300:
                        sequence = choice;
                        break;
                    default:
                        Random random = new Random();
                        // nextInt(choice + 1) is 0 with probability 1/(choice + 1). For choice 50, 200 is
                        // chosen about once in 51 starts and 100 otherwise.
                        sequence = (random.nextInt(choice + 1) > 0) ? 100 : 200;
                        break;
                }
            } else if (choice > 100000 && choice < 999999) {
                sequence = choice;
            } else {
                sequence = 100;
            }

            chooseNextAd();
        }
    }

    public RewardedAdController setRewardListener(RewardListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Shows the ad of whichever network claimed shownNetwork. Facebook and MoPub are shown only if
     * their SDK still reports a loaded ad and are skipped silently otherwise. AdMob's reward
     * arrives through onAdmobReward.
     */
    public void showRewardedAd() {

        if (!config.isAdFree()) {
            try {
                // Logged before showing; with nothing loaded yet this logs REWARDED_NO_THING.
                MainApplication.logAdEvent(shownNetwork, activity.getClass().getSimpleName());

                if ("REWARDED_ADMOB".equals(shownNetwork)) {
                    admobAd.show(activity, this::onAdmobReward);
                } else if ("REWARDED_FACEBOOK".equals(shownNetwork)) {
                    if (facebookAd.isAdLoaded()) {
                        MainApplication.logAdEvent("REWARDED_FACEBOOK", activity.getClass().getSimpleName());
                        facebookAd.show();
                    }

                } else if ("REWARDED_MOPUB".equals(shownNetwork)) {
                    if (MoPubRewardedAds.hasRewardedAd(config.getMopubRewardedId())) {
                        MainApplication.logAdEvent("REWARDED_MOPUB", activity.getClass().getSimpleName());
                        MoPubRewardedAds.showRewardedAd(config.getMopubRewardedId());
                    }
                }
                // Cleared so the next dialog can open and the next load can claim shownNetwork. An
                // exception above skips this line and leaves adReady true.
                adReady = false;
            } catch (Exception e) {
                MainApplication.logException(e);
            }
        }

    }

    /**
     * Returns true only when a dialog was opened. A null placement or one already unlocked returns
     * false, as does showUnlockDialog for ad-free users or when an ad is already waiting.
     */
    public boolean requestUnlockWithKey(String placement, String title) {
        // Stored before the checks; requestUnlock clears it, so its reward unlocks no key.
        this.placement = placement;
        if (placement == null || config.isFeatureUnlocked(placement)) {
            return false;
        }
        return showUnlockDialog(title);
    }

    /**
     * Unkeyed variant: once any reward has been granted on this instance, it returns false without
     * opening a dialog.
     */
    public boolean requestUnlock(String title) {
        placement = null;
        if (!rewarded) {
            return showUnlockDialog(title);
        } else {
            return false;
        }
    }

    /**
     * Releases only the Facebook ad object; the AdMob and MoPub state is left as it is.
     */
    public void destroy() {
        if (facebookAd != null) {
            facebookAd.destroy();
        }
    }

    /**
     * True from the first successful load until showRewardedAd finishes without an exception.
     */
    public boolean isAdReady() {

        return adReady;
    }

    /**
     * Receives the label and amount of each granted reward, after any placement unlock has been
     * stored.
     */
    public interface RewardListener {
        void onReward(String label, int amount);
    }
}

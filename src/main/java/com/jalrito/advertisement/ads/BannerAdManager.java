/*
 * Fills a RelativeLayout with a single banner. It tries AdMob, Facebook Audience Network, MoPub
 * and an in-house app recommendation in an order read from settings, and keeps the first one that
 * loads. startBanner picks the order and resets the step counter, then chooseNextAd advances one
 * step and starts the loader for that step. Each loader either shows its view or calls
 * chooseNextAd again when its setting is "banned", its SDK is not ready or its load fails. All
 * loaders share the container, the layout params built in startBanner and the adShown flag; the
 * size helpers also set the container's height as a side effect.
 */
package com.jalrito.advertisement.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.g_2;
import com.google.android.gms.ads.k_2;
import com.jalrito.advertisement.consent.AdInitializer;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.storage.MediaUtils;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.log.RecommendManager;
import com.jalrito.utilscommon.prefs.SettingsStore;
import com.jalrito.utilscommon.view.ViewUtils;
import com.jalrito.utilscommon.kts.model.RecommendApp;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Random;

/**
 * Each instance is tied to one activity and one container. startBanner must run before any loader
 * because it creates layoutParams, which every network loader passes to container.addView.
 */
public class BannerAdManager {
    private final RelativeLayout container;
    /**
     * Set to true once any banner is added. Each show path returns early when it is already true,
     * so if two networks finish loading, only the first gets the container. startBanner does not
     * clear it.
     */
    public boolean adShown = false;
    private RecommendApp recommendApp;
    private AdView admobView;
    private final SettingsStore settings;

    private MoPubView moPubView;

    private com.facebook.ads.AdView facebookAdView;

    private final Activity activity;

    /**
     * One-based position in the waterfall, incremented at the start of each chooseNextAd run: step
     * 1 is the first source tried and step 5 is the last in the fixed orders.
     */
    private int adStep;
    /**
     * Holds 100, 200 or 300 for a fixed order, or a six-digit number whose digits spell out the
     * order. It stays 100 until startBanner reads settings.
     */
    private int adChoice = 100;
    /**
     * Created in startBanner as full width and wrap content, centred horizontally and pinned to
     * the parent's bottom. It is null before startBanner runs.
     */
    private RelativeLayout.LayoutParams layoutParams;

    /**
     * When set, it is told true each time a banner is placed in the container. No path in this
     * class reports false.
     */
    private VisibilityListener visibilityListener;

    public BannerAdManager(Activity activity, RelativeLayout container) {
        settings = new SettingsStore(activity.getApplicationContext());
        this.container = container;
        this.activity = activity;
    }

    /**
     * Skips MoPub when its setting is "banned" or the SDK reports it is not initialized. Both
     * cases move straight to the next step without creating a view.
     */
    private void loadMoPub() {

        if (!settings.getMopubBanner().equals("banned")) {
            if (!MoPub.isSdkInitialized()) {
                chooseNextAd();
            } else {
                showMoPubBanner();
            }
        } else {
            DebugLog.debug("BannerAds", activity.getClass().getSimpleName() + ": " + "banned display banner mopub" + activity.getClass().getSimpleName());
            chooseNextAd();
        }
    }

    private void showMoPubBanner() {
        try {
            // A new view is made per attempt, and its listener below is the only path that adds it
            // to the container.
            moPubView = new MoPubView(activity);
            moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView banner) {
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Premium is checked again at load time because the user may have
                                // gone premium after the request. Returning here leaves the
                                // container empty and does not advance the waterfall.
                                if (settings.getPremium())
                                    return;
                                if (adShown)
                                    return;

                                container.removeAllViews();
                                container.setVisibility(View.VISIBLE);
                                if (visibilityListener != null) visibilityListener.onVisibilityChanged(true);

                                container.addView(moPubView, layoutParams);
                                MainApplication.logAdEvent("banner mopubAd", activity.getClass().getSimpleName());

                                DebugLog.debug("BannerAds", activity.getClass().getSimpleName() + ": " + "Display banner mopubAd");
                                adShown = true;
                            }
                        });
                }

                @Override
                public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                    DebugLog.debug("BannerAds", activity.getClass().getSimpleName() + ": " + "Not Display banner mopubAd" + errorCode);
                    // A failed MoPub load continues the waterfall from the current step, so adStep
                    // moves on to whatever follows MoPub in the chosen order.
                    chooseNextAd();
                }

                @Override
                public void onBannerClicked(MoPubView banner) {
                    MainApplication.logAdClick("banner mopubAd", activity.getClass().getSimpleName());
                }

                @Override
                public void onBannerExpanded(MoPubView banner) {

                }

                @Override
                public void onBannerCollapsed(MoPubView banner) {

                }
            });
            // With auto-refresh off, this view loads at most once, so the banner is not replaced
            // by MoPub after it is shown.
            moPubView.setAutorefreshEnabled(false);

            String adUnit;
            // getBannerHeightDp returns 50, 60 or 90, so only the 90 tier (smallest screen side
            // above 720 dp) uses the 90 unit. The call also resizes the container.
            if (getBannerHeightDp() < 90) adUnit = "YOUR_MOPUB_BANNER_50_AD_UNIT_ID";
            else adUnit = "YOUR_MOPUB_BANNER_90_AD_UNIT_ID";
            moPubView.setAdUnitId(adUnit);
            moPubView.loadAd();

        } catch (Exception ex) {
            // Any exception while building or loading the view is logged and handled like a load
            // failure, by moving to the next step.
            MainApplication.logException(ex);
            chooseNextAd();
        }
    }


    private void loadAdmobBanner() {

        // The stored AdMob value doubles as the unit id: "banned" skips AdMob, and any other
        // string is passed to setAdUnitId.
        if (!settings.getAdmobBanner().equals("banned")) {
            admobView = new AdView(activity);
            admobView.setAdUnitId(settings.getAdmobBanner());

            // createAdmobSize also sets the container height for the tier it picks.
            g_2 adSize = createAdmobSize();
            admobView.setAdSize(adSize);
            admobView.b(AdInitializer.Companion.createAdRequest(activity));
            admobView.setAdListener(new c_2() {
                @Override
                public void m(k_2 error) {
                    super.m(error);
                    DebugLog.debug("BannerAds", activity.getClass().getSimpleName() + ": " + "Not display banner Admob " + error.c());
                    // The view stays in admobView even though it is never added, so destroyAds can
                    // still release it.
                    chooseNextAd();
                }

                @Override
                public void onAdClicked() {
                    MainApplication.logAdClick("banner admob", activity.getClass().getSimpleName());
                    super.onAdClicked();
                }

                @Override
                public void q() {
                    super.q();

                    // Container changes are posted to the UI thread because this callback comes
                    // from the ad SDK.
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                                if (settings.getPremium())
                                    return;

                                // The banned setting is read again at display time. If it became
                                // "banned" after the request, the loaded view is dropped and the
                                // next step is tried.
                                if (settings.getAdmobBanner().equals("banned")) {
                                    chooseNextAd();
                                    return;
                                }
                                if (adShown)
                                    return;

                                MainApplication.logAdEvent("banner admob", activity.getClass().getSimpleName());

                                container.removeAllViews();
                                container.setVisibility(View.VISIBLE);
                                if (visibilityListener != null) visibilityListener.onVisibilityChanged(true);

                                container.addView(admobView, layoutParams);
                                DebugLog.debug("BannerAds", activity.getClass().getSimpleName() + ": " + "Display banner Admob");
                                adShown = true;
                            }
                        });
                }
            });
        }else {
            DebugLog.debug("BannerAds", activity.getClass().getSimpleName() + ": " + "banned display banner admob");
            chooseNextAd();
        }
    }

    /**
     * Always posts to the UI thread, so loaders and their view changes run there even when called
     * from an SDK callback. Each run consumes exactly one step, so a source must call this once
     * per failure to keep adStep matching the position reached.
     */
    private void chooseNextAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adStep++;

                // Priority mode: adStep picks a digit of adChoice from the left. With 213450, step
                // 1 reads '2' (Facebook); on failure, step 2 reads '1' (AdMob), then '3' MoPub,
                // '4' home and '5' nothing.
                if (adChoice > 100000 && adChoice < 999999) {
                    // priority ads show

                    try {
                        DebugLog.debug(getClass().getSimpleName(), "chooseAd" + adStep + " vs " + String.valueOf(adChoice).charAt(adStep - 1));
                        // When adStep passes 6, charAt throws and the catch below ends in
                        // showNoAd. A digit of 0 or 6–9 matches no case, so nothing is loaded and
                        // the waterfall stops at that step.
                        int choiceAd = Integer.parseInt(String.valueOf(String.valueOf(adChoice).charAt(adStep - 1)));
                        switch (choiceAd) {

                            case 1:
                                loadAdmobBanner();
                                break;
                            case 2:
                                loadFacebookBanner();
                                break;
                            case 3:
                                loadMoPub();
                                break;
                            case 4:
                                showHomeAd();
                                break;
                            case 5:
                                showNoAd();
                                break;
                        }
                    } catch (Exception ex) {
                        MainApplication.logException(ex);
                        showNoAd();
                    }
                    return;
                }

                DebugLog.debug(getClass().getSimpleName(), "chooseAd" + adStep);
                // Fixed orders apply here; any adChoice other than 200 or 300 falls into the 100
                // order. A step past 5 matches no case and ends the chain without logging.
                switch (adChoice) {
                    // Order 100: AdMob, then Facebook, then MoPub, then the house ad, then
                    // nothing.
                    case 100:
                    default:


                        switch (adStep) {
                            case 1:
                                loadAdmobBanner();
                                break;
                            case 2:
                                loadFacebookBanner();
                                break;
                            case 3:
                                loadMoPub();
                                break;
                            case 4:
                                showHomeAd();
                                break;
                            case 5:
                                showNoAd();
                                break;
                        }

                        break;
                    // Order 200 swaps the first two: Facebook first, then AdMob, then MoPub.
                    case 200:


                        switch (adStep) {
                            case 1:
                                loadFacebookBanner();
                                break;
                            case 2:
                                loadAdmobBanner();
                                break;
                            case 3:
                                loadMoPub();
                                break;
                            case 4:
                                showHomeAd();
                                break;
                            case 5:
                                showNoAd();
                                break;
                        }
                        break;
                    // Order 300 starts with MoPub, then AdMob, then Facebook.
                    case 300:

                        switch (adStep) {
                            case 1:
                                loadMoPub();
                                break;
                            case 2:
                                loadAdmobBanner();
                                break;
                            case 3:
                                loadFacebookBanner();
                                break;
                            case 4:
                                showHomeAd();
                                break;
                            case 5:
                                showNoAd();
                                break;
                        }
                        break;
                }
            }
        });
    }

    private void loadFacebookBanner() {

        // As with AdMob, the stored Facebook value is the placement id unless it equals "banned".
        if (!settings.getFacebookBanner().equals("banned")) {


            // createFacebookAdSize runs before the view is built, so the container is resized even
            // if this load then fails.
            facebookAdView = new com.facebook.ads.AdView(activity, settings.getFacebookBanner(), createFacebookAdSize());

// Set an AdListener for the AdView
            AdListener adListener = new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    DebugLog.debug("BannerAds", activity.getClass().getSimpleName() + ": " + "Not display banner Facebook " + adError.getErrorMessage());
                    // A failed Facebook load advances to the next step of the chosen order.
                    chooseNextAd();
                }

                @Override
                public void onAdLoaded(Ad ad) {

                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                                if (settings.getPremium())
                                    return;
                                // If the setting changed to "banned" during the load, the loaded
                                // view is discarded and the waterfall continues.
                                if (settings.getFacebookBanner().equals("banned")) {
                                    chooseNextAd();
                                    return;
                                }
                                if (adShown)
                                    return;
                                MainApplication.logAdEvent("banner Facebook", activity.getClass().getSimpleName());
                                container.removeAllViews();
                                container.setVisibility(View.VISIBLE);
                                if (visibilityListener != null) visibilityListener.onVisibilityChanged(true);

                                container.addView(facebookAdView, layoutParams);
                                DebugLog.debug("BannerAds", activity.getClass().getSimpleName() + ": " + "Display banner Facebook");
                                adShown = true;
                            }
                        });
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    MainApplication.logAdClick("banner facebook", activity.getClass().getSimpleName());
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }

            };

// Request an ad

            com.facebook.ads.AdView.AdViewLoadConfig loadAdConfig = facebookAdView.buildLoadAdConfig().withAdListener(adListener).build();
            // The listener is supplied through the load config, so callbacks for this view only
            // begin once loadAd is called.
            facebookAdView.loadAd(loadAdConfig);
        } else {
            DebugLog.debug("BannerAds", activity.getClass().getSimpleName() + ": " + "banned display banner facebook" + activity.getClass().getSimpleName());

            chooseNextAd();
        }
    }

    /**
     * This is the last step of every fixed order. It places nothing in the container, only logs
     * the event, and does not call chooseNextAd, so the waterfall ends here.
     */
    private void showNoAd() {
        MainApplication.logAdEvent("banner NoThing", activity.getClass().getSimpleName());
    }

    /**
     * Does nothing for premium users: no waterfall runs and the container is left untouched.
     */
    public void startBanner() {


        if (!settings.getPremium()) {

            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // Resetting to 0 makes the chooseNextAd call below run step 1 of the chosen order.
            adStep = 0;
            int abTestChoice = (int) settings.getBannerPriority();
            if (abTestChoice > 0 && abTestChoice < 1000) {
                // 100 : admob->facebook->mopub
                // 200 : facebook -> admob -> mopub
                // 300 : mopub -> admob -> facebook
                if (abTestChoice == 100 || abTestChoice == 200 || abTestChoice == 300) {
                    adChoice = abTestChoice;
                } else {
                    Random rnd = new Random();
                    // For values from 1 to 999 other than 100, 200 and 300, nextInt(n + 1) picks
                    // 0..n uniformly, and only 0 selects order 200. With 9 that is 1 chance in 10;
                    // with 999 it is 1 in 1000.
                    int chooseWeight = rnd.nextInt(abTestChoice + 1);
                    if (chooseWeight > 0) adChoice = 100;
                    else adChoice = 200;
                }
            } else if (abTestChoice > 100000 && abTestChoice < 999999) {
                // ex : 123456
                // 1 admob, 2 facebook, 3 mopub, 4 home, 5 nothing
                adChoice = abTestChoice;
            } else adChoice = 100;


            chooseNextAd();
        }
    }

    public void resumeAds() {
        // Only the AdMob view receives these pause and resume calls; the Facebook and MoPub views
        // are left alone until destroyAds.
        if (admobView != null) admobView.c();
    }


    public void pauseAds() {
        if (admobView != null) admobView.d();
    }


    public void destroyAds() {
        // Each field holds only the latest view of its network, so each network has at most one
        // view to release here.
        if (admobView != null) admobView.a();
        if (facebookAdView != null) facebookAdView.destroy();
        if (moPubView != null) moPubView.destroy();
    }


    /**
     * Classifies the screen by its smaller side in dp (pixels divided by density), so the result
     * is the same in either orientation. For example, 1080×1920 px at density 2.0 gives 540 dp,
     * which is the lowest tier and sets the container to 100 px. The diagonal is only logged.
     */
    public g_2 createAdmobSize() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float widthPixels = outMetrics.widthPixels;
        float heightPixels = outMetrics.heightPixels;
        float widthDpi = outMetrics.xdpi;
        float heightDpi = outMetrics.ydpi;
        float widthInches = widthPixels / widthDpi;
        float heightInches = heightPixels / heightDpi;
        double diagonalInches = Math.sqrt(
                (widthInches * widthInches)
                        + (heightInches * heightInches));
        DebugLog.debug("com.jalrito.screenrecorder", "diagonalInches: " + diagonalInches);

        float widthAdjusted = widthPixels / density;
        float heightAdjusted = heightPixels / density;
        float minWidth = Math.min(widthAdjusted, heightAdjusted);

        if (minWidth > 720) {
            // /Device is a 10 tablet
            DebugLog.debug("com.jalrito.screenrecorder", "//Device is a 10 tablet: " + minWidth);
            // The container height is written in pixels, scaling dp by density. At density 2.0,
            // the 90 dp tier becomes 180 px.
            container.getLayoutParams().height = (int) (90 * density);
            return g_2.l;
        } else if (minWidth > 600) {
            // /Device is a 7 tablet
            DebugLog.debug("com.jalrito.screenrecorder", "//Device is a 7 tablet: " + minWidth);
            container.getLayoutParams().height = (int) (60 * density);
            return g_2.j;
        } else {
            // //Device is a <7  tablet
            DebugLog.debug("com.jalrito.screenrecorder", "//Device is a <7  tablet: " + minWidth);
            container.getLayoutParams().height = (int) (50 * density);
            return g_2.i;
        }

    }

    /**
     * Uses the same thresholds as createAdmobSize, but the 60 dp tier still asks Facebook for a
     * 50-high banner, so that banner sits in a container 10 dp taller.
     */
    public AdSize createFacebookAdSize() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float widthPixels = outMetrics.widthPixels;
        float heightPixels = outMetrics.heightPixels;
        float widthDpi = outMetrics.xdpi;
        float heightDpi = outMetrics.ydpi;
        float widthInches = widthPixels / widthDpi;
        float heightInches = heightPixels / heightDpi;
        double diagonalInches = Math.sqrt(
                (widthInches * widthInches)
                        + (heightInches * heightInches));

        float widthAdjusted = widthPixels / density;
        float heightAdjusted = heightPixels / density;
        float minWidth = Math.min(widthAdjusted, heightAdjusted);

        if (minWidth > 720) {
            // /Device is a 10 tablet
            container.getLayoutParams().height = (int) (90 * density);
            return AdSize.BANNER_HEIGHT_90;
        } else if (minWidth > 600) {
            // /Device is a 7 tablet
            container.getLayoutParams().height = (int) (60 * density);
            return AdSize.BANNER_HEIGHT_50;
        } else {
            // //Device is a <7  tablet
            container.getLayoutParams().height = (int) (50 * density);
            return AdSize.BANNER_HEIGHT_50;
        }

    }

    /**
     * Returns the tier as a dp number (50, 60 or 90) and, like the two size helpers, sets the
     * container height to match. For example, a smaller side of 800 dp at density 2.0 returns 90
     * and sets 180 px.
     */
    public int getBannerHeightDp() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float widthPixels = outMetrics.widthPixels;
        float heightPixels = outMetrics.heightPixels;
        float widthDpi = outMetrics.xdpi;
        float heightDpi = outMetrics.ydpi;
        float widthInches = widthPixels / widthDpi;
        float heightInches = heightPixels / heightDpi;
        double diagonalInches = Math.sqrt(
                (widthInches * widthInches)
                        + (heightInches * heightInches));

        float widthAdjusted = widthPixels / density;
        float heightAdjusted = heightPixels / density;
        float minWidth = Math.min(widthAdjusted, heightAdjusted);

        if (minWidth > 720) {
            // /Device is a 10 tablet
            container.getLayoutParams().height = (int) (90 * density);
            return 90;
        } else if (minWidth > 600) {
            // /Device is a 7 tablet
            container.getLayoutParams().height = (int) (60 * density);
            return 60;
        } else {
            // //Device is a <7  tablet
            container.getLayoutParams().height = (int) (50 * density);
            return 50;
        }

    }

    /**
     * Implemented by the host to learn when the container has been made visible with a banner.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }


    /**
     * Unlike the network loaders, this step runs synchronously and shows the house banner at once.
     * When RecommendManager offers no app, it moves to the next step.
     */
    public void showHomeAd() {

        if (settings.getPremium())
            return;
        if (adShown)
            return;

        DebugLog.debug("BannerAds", activity.getClass().getSimpleName() + ": " + "homeAd");
        // The pick is stored in a field so both click listeners later open the same app that was
        // displayed.
        recommendApp = RecommendManager.getInstance().pickRecommendApp(activity, false);


        if (recommendApp == null) {
            chooseNextAd();
            return;
        }

        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        if (visibilityListener != null) visibilityListener.onVisibilityChanged(true);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final FrameLayout adLayout = (FrameLayout) inflater
                .inflate(R.layout.ad_banner, null, false);
        // Called here for its side effect of sizing the container to the tier before the layout is
        // added.
        int height = getBannerHeightDp();

        adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainApplication.logHomeAdClick(recommendApp.getId(), activity.getClass().getSimpleName());
                try {
                    // Opens the Play Store page through the market scheme. If that launch throws,
                    // for example because no app handles it, it retries with the https store page;
                    // a second failure is ignored, so the click does nothing.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + recommendApp.getId())));
                } catch (Exception ex) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + recommendApp.getId())));
                    } catch (Exception e) {

                    }
                }

            }
        });

        RecommendViewHolder viewHolder = new RecommendViewHolder(adLayout);
        DebugLog.debug("BannerAds", "recommendApp.getTitle()" + recommendApp.getTitle());
        viewHolder.titleView.setText(recommendApp.getTitle());
        // Optional views are null-checked because the inflated layout may lack them; titleView is
        // used without a check.
        if (viewHolder.descriptionView != null) {
            viewHolder.descriptionView.setText(recommendApp.getDescription());
            viewHolder.descriptionView.setVisibility(View.VISIBLE);
        }
        try {
            // Glide loads images asynchronously, so the try only covers exceptions raised while
            // the requests are being set up.
            if (viewHolder.iconView != null)
                Glide.with(activity)
                        .load(recommendApp.getUrlIcon())
                        .into(viewHolder.iconView);

            if (viewHolder.bannerView != null)
                Glide.with(activity)
                        .load(recommendApp.getUrlBanner())
                        .into(viewHolder.bannerView);

        } catch (Exception ex) {
            DebugLog.error("BannerAds", MediaUtils.stackTraceToString(ex));
        }
        // adChoicesLayout must exist in the ad_banner layout, since addView is called on it
        // without a null check. The badge goes in at index 0, ahead of any existing children.
        LinearLayout adChoiceLayout = adLayout.findViewById(R.id.adChoicesLayout);
        ImageView adIcon = new ImageView(activity);
        adIcon.setImageResource(R.drawable.ic_ad);
        adChoiceLayout.addView(adIcon, 0);
        if (viewHolder.installButton != null)
            viewHolder.installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + recommendApp.getId())));
                    } catch (Exception ex) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + recommendApp.getId())));
                        } catch (Exception e) {

                        }
                    }
                }
            });
        // Fills the container, whose height getBannerHeightDp set above, and centres the house
        // banner in it.
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp2.addRule(RelativeLayout.CENTER_VERTICAL);

        container.addView(adLayout, lp2);

        DebugLog.debug("BannerAds", activity.getClass().getSimpleName() + ": " + "Display banner Home");
        adShown = true;
    }


    /**
     * A non-static inner class, so its constructor can reach the outer activity to style the
     * install button. Any id missing from the given view leaves the matching field null.
     */
    public class RecommendViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView descriptionView;
        public TextView installButton;
        public ImageView bannerView;

        public RecommendViewHolder(View convertView) {
            iconView = convertView.findViewById(R.id.icon);
            bannerView = convertView.findViewById(R.id.banner);
            descriptionView = convertView.findViewById(R.id.description);
            CardView installLayout = convertView.findViewById(R.id.install_layout);
            installButton = convertView.findViewById(R.id.install);
            if (installButton != null) ViewUtils.applyButtonStyle(activity, installButton);
            titleView = convertView.findViewById(R.id.title);
            descriptionView = convertView.findViewById(R.id.subTitle);
        }
    }


}

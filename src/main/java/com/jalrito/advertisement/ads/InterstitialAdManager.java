/*
 * Loads one interstitial ad for an activity by trying AdMob, Facebook and MoPub in a configured
 * order, moving to the next network whenever one is banned, unavailable or fails to load.
 * prepareSequence picks the order from a stored setting, resets the step counter and runs the
 * first step. chooseNextAd then advances one step per call on the UI thread, and each load failure
 * calls it again, so the counter walks the order until a network loads or the order runs out. The
 * first successful load sets adReady and currentAdType and notifies the listener. show later uses
 * currentAdType to pick which network's ad object to use and clears adReady.
 */
package com.jalrito.advertisement.ads;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.j_2;
import com.google.android.gms.ads.k_2;
import com.google.android.gms.ads.x.a;
import com.jalrito.advertisement.consent.AdInitializer;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Random;

/**
 * One instance holds the state of a single waterfall for one activity; calling prepareSequence
 * again restarts it from the first step.
 */
public class InterstitialAdManager {
    private final Activity activity;

    private a admobAd;
    private MoPubInterstitial mopubAd;
    private InterstitialAd facebookAd;
    private InterstitialListener listener;
    /**
     * True from the first successful load until show() completes; while it is true, later load
     * callbacks are ignored and refreshIfIdle does not restart loading.
     */
    private boolean adReady = false;
    private boolean retryOnShow = false;
    private final SettingsStore settings;
    /**
     * Names the network whose ad show() will use; it keeps the no-ad value until a load succeeds,
     * and it is not reset after show().
     */
    private String currentAdType = "INTERSTITIAL_NO_THING";
    /**
     * Either 100, 200 or 300 naming a fixed order, or a six-digit number whose digits give the
     * order; it stays 100 until prepareSequence assigns it.
     */
    private int sequence = 100;
    /**
     * Position in the current order, counted from 1; prepareSequence sets it to 0 and each
     * chooseNextAd run increments it before choosing.
     */
    private int step;

    public InterstitialAdManager(Activity activity) {
        this.activity = activity;
        this.settings = new SettingsStore(activity);
    }

    public void onResume(){

    }
    public void onPause(){

    }

    /**
     * Returns this so it can be chained after the constructor; the listener may stay null, and
     * every callback checks for that before using it.
     */
    public InterstitialAdManager setListener(InterstitialListener listener){
        this.listener = listener;
        return this;
    }
    /**
     * Replaces any previous MoPub object with a new one for the configured unit id and starts its
     * load; an exception while building or loading is logged and the waterfall advances instead.
     */
    private void loadMopub(){
        try {
            if(mopubAd != null){
                mopubAd.destroy();
            }
            mopubAd = new MoPubInterstitial(activity, settings.getMopubInterstitial());
            mopubAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                    if(!adReady){
                        DebugLog.verbose("InterstitialAds", activity.getClass().getSimpleName() + ": Display interstitial Mopub " );
                        currentAdType = "INTERSTITIAL_MOPUB";
                        adReady = true;
                        // The listener hears onAdReady only after adReady and currentAdType are
                        // both set, so a show() triggered from it finds the MoPub type.
                        if(listener != null)listener.onAdReady();
                    }
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    DebugLog.verbose("InterstitialAds", activity.getClass().getSimpleName() + ": Not  Display interstitial Mopub " + errorCode);
                    // The numeric error code is appended directly to the activity's simple name,
                    // with no separator, to form the failure detail.
                    MainApplication.logAdFail("INTERSTITIAL_MOPUB", activity.getClass().getSimpleName() + errorCode.getIntCode());
                    chooseNextAd();
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial interstitial) {

                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial interstitial) {
                    MainApplication.logAdClick("INTERSTITIAL_MOPUB",  activity.getClass().getSimpleName());
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                    // Dismissal is reported only when a listener is set; the MoPub object itself
                    // is kept until the next load or destroy().
                    if(listener != null){
                        DebugLog.verbose("InterstitialAds", activity.getClass().getSimpleName() + ": close interstitial mopub " );
                        listener.onAdClosed();
                    }
                }
            });
            mopubAd.load();
        }catch (Exception e){
            MainApplication.logException(e);
            chooseNextAd();
        }
    }

    /**
     * Does nothing for premium users. Otherwise it logs an ad event under currentAdType and uses
     * that network's ad object; MoPub is shown only when its object reports ready. If no exception
     * is thrown, adReady is cleared even when nothing was shown, for example while currentAdType
     * is still INTERSTITIAL_NO_THING. Any exception from the SDK calls is logged and swallowed,
     * leaving adReady unchanged.
     */
    public void show() {
        if(!settings.getPremium()){
            try {
                MainApplication.logAdEvent(currentAdType, activity.getClass().getSimpleName());
                if ("INTERSTITIAL_ADMOB".equals(currentAdType)) {
                    admobAd.d(activity);
                } else if ("INTERSTITIAL_FACEBOOK".equals(currentAdType)) {
                    facebookAd.show();
                } else if ("INTERSTITIAL_MOPUB".equals(currentAdType) && mopubAd.isReady()) {
                    mopubAd.show();
                }
                adReady = false;
                if(retryOnShow){
                    prepareSequence();
                }
            }catch (Exception e){
                MainApplication.logException(e);
            }
        }
    }

    /**
     * True only when the session has not shown an ad yet, an ad is loaded, and the user is not
     * premium; show() itself checks only the premium flag.
     */
    public boolean shouldShow(AdSessionManager adSessionManager){
        return !adSessionManager.isSessionShown() && adReady && !settings.getPremium();
    }

    /**
     * Moves straight to the next step when the stored AdMob unit id is the literal banned.
     * Otherwise it starts a load through a.a with a request built by AdInitializer. The callback's
     * a override logs the error and advances the waterfall, and its b override receives the loaded
     * ad.
     */
    private void loadAdmob(){
        if(!settings.getAdmobInterstitial().equals("banned")){
            DebugLog.verbose("InterstitialAds",activity.getClass().getSimpleName() + ": load admobAd" );
            a.a(activity, settings.getAdmobInterstitial(), AdInitializer.Companion.createAdRequest(activity), new com.google.android.gms.ads.x.b() {
                @Override
                public void a(k_2 adError) {
                    super.a(adError);
                    DebugLog.verbose("InterstitialAds",activity.getClass().getSimpleName() + ": Not  Display interstitial Admob " + adError.c());
                    MainApplication.logAdFail("INTERSTITIAL_ADMOB", activity.getClass().getSimpleName() + adError.c());
                    chooseNextAd();
                }

                @Override
                public void b(a interstitialAd) {
                    super.b(interstitialAd);
                    // The banned check is repeated once the ad has loaded, so a unit id that reads
                    // banned by then discards the loaded ad and advances the waterfall.
                    if(settings.getAdmobInterstitial().equals("banned")) {
                        chooseNextAd();
                    }else{
                        // adReady is true once an earlier network has an ad ready; later results
                        // are then ignored so currentAdType keeps pointing at the ad that was
                        // reported.
                        if(!adReady) {
                            DebugLog.verbose("InterstitialAds",activity.getClass().getSimpleName() + ": Display interstitial Admob ");
                            currentAdType = "INTERSTITIAL_ADMOB";
                            // admobAd has to be stored before adReady is set, because show()
                            // uses it whenever currentAdType names AdMob.
                            admobAd = interstitialAd;
                            // The callback set on the loaded ad forwards its a() call to
                            // listener.onAdClosed. Its b override only logs under
                            // FAILED_FullScreen_ADMOD and does not advance the waterfall or change
                            // adReady.
                            interstitialAd.b(new j_2() {
                                @Override
                                public void a() {
                                    super.a();
                                    if (listener != null) {
                                        DebugLog.verbose("InterstitialAds", activity.getClass().getSimpleName() + ": close interstitial Admob " );
                                        listener.onAdClosed();
                                    }
                                }

                                @Override
                                public void b(com.google.android.gms.ads.a adError) {
                                    super.b(adError);
                                    MainApplication.logAdFail("FAILED_FullScreen_ADMOD", activity.getClass().getSimpleName() +  adError.c());

                                }

                                @Override
                                public void c() {
                                    super.c();

                                }

                                @Override
                                public void d() {
                                    super.d();

                                }
                            });
                            adReady = true;

                            if(listener != null)listener.onAdReady();
                        }
                    }
                }
            });

        }else{
            DebugLog.verbose("InterstitialAds", activity.getClass().getSimpleName() + ": banned  Display interstitial admob " );
            chooseNextAd();
        }
    }
    /**
     * Same shape as loadAdmob: a banned unit id skips to the next step, and otherwise a load
     * starts whose onError advances the waterfall and whose onAdLoaded records the ad.
     */
    private void loadFacebook(){
        if(!settings.getFacebookInterstitial().equals("banned")){
            DebugLog.verbose("InterstitialAds", activity.getClass().getSimpleName() + ": load facebookAd" );
            // A new Facebook object is built on each attempt, replacing (and releasing) the one from
            // the previous load.
            if(facebookAd != null){
                facebookAd.destroy();
            }
            facebookAd = new InterstitialAd(activity, settings.getFacebookInterstitial());
            InterstitialAd.InterstitialLoadAdConfig loadAdConfig = facebookAd.buildLoadAdConfig()
                    .withAdListener(new InterstitialAdListener() {
                        @Override
                        public void onInterstitialDisplayed(Ad ad) {

                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            if(listener != null){
                                DebugLog.verbose("InterstitialAds",activity.getClass().getSimpleName() +  ": close interstitial facebook " );
                                listener.onAdClosed();
                            }
                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {
                            DebugLog.verbose("InterstitialAds",activity.getClass().getSimpleName() + ": Not  Display interstitial facebook " + adError.getErrorMessage());
                            MainApplication.logAdFail("INTERSTITIAL_FACEBOOK", activity.getClass().getSimpleName() + adError.getErrorMessage());
                            chooseNextAd();
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            // As with AdMob, a unit id that reads banned after loading makes the
                            // loaded ad unused and moves on.
                            if(settings.getFacebookInterstitial().equals("banned")) {
                                chooseNextAd();
                            }else{
                                if(!adReady) {
                                    DebugLog.verbose("InterstitialAds", activity.getClass().getSimpleName() + ": Display interstitial Facebook ");
                                    currentAdType = "INTERSTITIAL_FACEBOOK";
                                    adReady = true;
                                    if(listener != null)listener.onAdReady();
                                }
                            }
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            MainApplication.logAdClick("INTERSTITIAL_FACEBOOK", activity.getClass().getSimpleName());
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }
                    }).build();
            // The load configuration built above carries the listener, so all results of this load
            // arrive through it.
            facebookAd.loadAd(loadAdConfig);
        }else{
            DebugLog.verbose("InterstitialAds", activity.getClass().getSimpleName() + ": banned  Display interstitial facebook " );
            chooseNextAd();
        }
    }

    /**
     * Public entry to the MoPub step. A banned unit id, an SDK that is not initialized, or an
     * exception from that check each call chooseNextAd instead of loading. Because chooseNextAd
     * increments step, calling this outside the waterfall also moves the waterfall forward.
     */
    public void loadMopubOrNext(){
        if(!settings.getMopubInterstitial().equals("banned")){
            try {
                if(!MoPub.isSdkInitialized()){
                    // Fallback
                    chooseNextAd();
                }else {
                    loadMopub();
                }
            }catch (Exception e){
                MainApplication.logException(e);
                // FallBack
                chooseNextAd();
            }
        }else{
            chooseNextAd();
        }
    }

    /**
     * Only logs an event; it loads nothing and does not call chooseNextAd, so the waterfall ends
     * here.
     */
    private void showNoAd(){
        MainApplication.logAdEvent("Interstitial NoThing", activity.getClass().getSimpleName());
    }

    /**
     * Restarts loading for non-premium users. Values 100, 200 and 300 are used as they are; other
     * values from 1 to 999 pick 100 or 200 at random; values from 100001 to 999998 are used as
     * digit orders; everything else, including 0, negatives and 1000 to 100000, falls back to 100.
     * For example, choice 1 calls nextInt(2), so order 200 is picked half the time.
     */
    public void prepareSequence() {
        if(!settings.getPremium()){
            step = 0;
            int choice = (int)settings.getChooseInterstitial();
            if(choice>0 && choice<1000) {
                if (choice == 100 || choice == 200 ||choice == 300)
                    sequence = choice;
                else {
                    // Other values weight the random pick between order 100 and order 200
                    Random random = new Random();
                    // nextInt(choice + 1) returns 0 with chance 1 in choice + 1, so choice = 3 picks order 200
                    // one time in four and order 100 otherwise.
                    if (random.nextInt(choice + 1) > 0)
                        sequence = 100;
                    else
                        sequence = 200;
                }
            }else{
                if(choice>100000 && choice<999999){
                    sequence = choice;
                }else{
                    sequence = 100;
                }
            }
            // Runs step 1 of the chosen order; step was reset just above so the count starts over.
            chooseNextAd();
        }
    }

    /**
     * Each call posts one step to the UI thread, so step increments requested by SDK callbacks run
     * one at a time there. A step that starts no load, such as step 4 or a step past the end of
     * the order, ends the chain because nothing calls chooseNextAd again.
     */
    private void chooseNextAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                step++;
                // A six-digit sequence lists one network per step: 1 AdMob, 2 Facebook, 3 MoPub, 4 none
                if (sequence > 100000 && sequence < 999999) {
                    try {
                        DebugLog.verbose(this.getClass().getSimpleName(), "chooseAd" + step + " vs " + String.valueOf(sequence).charAt(step - 1));
                        // The character at index step - 1 is parsed back to its digit. For
                        // example, 213400 gives Facebook at step 1, AdMob at step 2, MoPub at step
                        // 3 and the no-ad log at step 4; a digit of 0 or 5 to 9 matches no case
                        // and ends the chain.
                        switch (Integer.parseInt(String.valueOf(String.valueOf(sequence).charAt(step - 1)))) {
                            case 1:
                                loadAdmob();
                                return;
                            case 2:
                                loadFacebook();
                                return;
                            case 3:
                                loadMopubOrNext();
                                return;
                            case 4:
                                showNoAd();
                                return;
                            default:
                                return;
                        }
                    } catch (Exception e1) {
                        // Reached, for example, on a seventh step: charAt(6) throws for a
                        // six-digit number, and the chain ends with the no-ad log.
                        MainApplication.logException( e1);
                        // Fall Back
                        showNoAd();
                        return;
                    }
                }
                DebugLog.verbose("InterstitialAds", activity.getClass().getSimpleName() + ": choose" + sequence+"step"+step);
                // 100 tries AdMob, Facebook, then MoPub; 200 tries Facebook, AdMob, then MoPub;
                // 300 tries MoPub, AdMob, then Facebook. Each order logs no ad at step 4 and does
                // nothing after that.
                switch (sequence) {
                    case 100:
                        switch (step) {
                            case 1:
                                loadAdmob();
                                return;
                            case 2:
                                loadFacebook();
                                return;
                            case 3:
                                loadMopubOrNext();
                                return;
                            case 4:
                                showNoAd();
                                return;
                            default:
                                return;
                        }
                    case 200:
                        switch (step) {
                            case 1:
                                loadFacebook();
                                return;
                            case 2:
                                loadAdmob();
                                return;
                            case 3:
                                loadMopubOrNext();
                                return;
                            case 4:
                                showNoAd();
                                return;
                            default:
                                return;
                        }
                    case 300:
                        switch (step) {
                            case 1:
                                loadMopubOrNext();
                                return;
                            case 2:
                                loadAdmob();
                                return;
                            case 3:
                                loadFacebook();
                                return;
                            case 4:
                                showNoAd();
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            }
        });
    }

    /**
     * Releases the Facebook and MoPub objects; the stored AdMob object is not touched here, and
     * adReady and currentAdType keep their values.
     */
    public void destroy() {
        if(facebookAd != null){
            facebookAd.destroy();
        }

        if(mopubAd != null){
            mopubAd.destroy();
        }
    }

    /**
     * Starts a new waterfall only when no session is active and no ad is waiting, so an ad that is
     * loaded but not yet shown is kept rather than replaced.
     */
    public void refreshIfIdle(AdSessionManager adSessionManager){
        if(!adSessionManager.isSessionActive() && !adReady){
            prepareSequence();
        }
    }

    /**
     * onAdReady fires once for each load that succeeds while adReady is false; onAdClosed fires
     * when a shown ad from any of the three networks is dismissed.
     */
    public interface InterstitialListener{
        void onAdClosed();
        void onAdReady();
    }
}

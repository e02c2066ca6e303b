/*
 * Loads one native ad for a screen by trying several ad sources in a configurable order, then
 * builds a View for whichever source succeeded. loadNative picks an order from settings and starts
 * chooseNextAd. Each step runs on the main thread and calls one load method. That method either
 * stores its ad, sets adSource and notifies the LoadListener, or calls chooseNextAd again to move
 * to the next source. The adLoaded flag keeps the first success and ignores later ones. Call
 * setAdStyle before loadNative, because the style decides which Facebook ad type is requested and
 * which layout MoPub binds to; showAd then renders using adSource and that same style.
 */
package com.jalrito.advertisement.ads;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.facebook.ads.internal.api.AdComponentFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.jalrito.advertisement.consent.AdInitializer;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.storage.MediaUtils;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.log.RecommendManager;
import com.jalrito.utilscommon.kts.model.RecommendApp;
import com.jalrito.utilscommon.prefs.SettingsStore;
import com.jalrito.utilscommon.view.ViewUtils;
import com.mopub.common.MoPub;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;

import java.util.Random;

public class NativeAdLoader {

    /**
     * Kept as given; it is used for inflation, resources, handlers and starting store intents, and
     * its class name tags every log and ad event.
     */
    private final Context context;
    /**
     * Receives the outcome of loading; it may be null, and then successful network loads are not
     * stored, although adLoaded is still set.
     */
    private LoadListener loadListener;
    /**
     * Settings store built on the application context; it supplies the premium flag, the
     * per-network unit ids or "banned" markers, the source order, and a record of shown ad ids.
     */
    private final SettingsStore adSettings;
    /**
     * Chooses the branch in showAd: NATIVE_ADMOB, NATIVE_FACEBOOK, NATIVE_MOPUB or NATIVE_DEFAULT.
     * Any value without its own case goes straight to the local recommendation.
     */
    private String adSource = "NATIVE_DEFAULT";

    private com.google.android.gms.ads.nativead.NativeAd admobAd;
    private com.mopub.nativeads.NativeAd mopubAd;
    /**
     * Recommended app picked by loadLocalAd or loadDefaultAd; showAd uses it as the fallback when
     * no network ad is stored.
     */
    private RecommendApp localAd;
    /**
     * One-based position in the current source order, raised before each step; loadNative resets
     * it to 0 so that the first step is 1.
     */
    private int attemptIndex;
    /**
     * First-success latch for the network callbacks: once true, later onAdLoaded or onNativeLoad
     * results are ignored. It is never reset here, so each loader keeps a single network ad.
     */
    public boolean adLoaded = false;
    private com.facebook.ads.NativeBannerAd facebookBannerAd;
    private com.facebook.ads.NativeAd facebookAd;

    /**
     * Derived from adStyle by setAdStyle: MINI and NOBANNER mean NATIVE_NO_BANNER, and every other
     * style means NATIVE_BANNER.
     */
    private BannerType bannerType = BannerType.NATIVE_BANNER;
    private AdStyle adStyle = AdStyle.FULL;
    /**
     * Source order code: 100, 200 or 300 select a fixed order, and a six-digit value lists the
     * sources digit by digit. The default 100 starts with AdMob.
     */
    private int adOrder = 100;
    private ClickListener clickListener;

    /**
     * Only the settings store is bound to the application context; the given context is kept for
     * UI work, so an Activity context is what lets startActivity and inflation use its theme.
     */
    public NativeAdLoader(Context context) {
        adSettings = new SettingsStore(context.getApplicationContext());
        this.context = context;
    }

    /**
     * Builds a Facebook full native ad with the SDK's template renderer in dark-theme colours,
     * wrapped in a NativeAdLayout. Its height comes from MediaUtils.scaleForDensity: 180 in
     * landscape and 280 in any other orientation.
     */
    private View renderFacebookAd(NativeAd nativeAd) {
        NativeAdViewAttributes viewAttributes = new NativeAdViewAttributes(context)
                .setBackgroundColor(ContextCompat.getColor(context, R.color.dark_theme_for_ad))
                .setTitleTextColor(ContextCompat.getColor(context, R.color.dark_primary_text))
                .setDescriptionTextColor(ContextCompat.getColor(context, R.color.dark_secondary_text))
                .setButtonColor(ContextCompat.getColor(context, R.color.dark_primary_text))
                .setButtonTextColor(ContextCompat.getColor(context, R.color.google_play_color));
        View adView = NativeAdView.render(context, nativeAd, viewAttributes);
        // The SDK's rendered view is placed inside a NativeAdLayout container rather than returned
        // directly, and that container carries the fixed-height layout params.
        AdComponentFrameLayout nativeAdLayout = new NativeAdLayout(context);
        FrameLayout.LayoutParams layoutParams;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MediaUtils.scaleForDensity(180, context));
        } else {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MediaUtils.scaleForDensity(280, context));
        }
        nativeAdLayout.setLayoutParams(layoutParams);
        nativeAdLayout.addView(adView);
        return nativeAdLayout;
    }

    /**
     * Maps the AdStyle to the layout used by both the local recommendation view and the MoPub
     * ViewBinder. FULL and any unlisted value fall back to ad_native_full.
     */
    private int getLayoutId() {
        if (adStyle.equals(AdStyle.MINI)) {
            return R.layout.ad_native_mini;
        } else if (adStyle.equals(AdStyle.BANNER)) {
            return R.layout.ad_native_banner;
        } else if (adStyle.equals(AdStyle.BANNER2)) {
            return R.layout.ad_native_banner2;
        } else if (adStyle.equals(AdStyle.NOBANNER)) {
            return R.layout.ad_native_nobanner;
        } else if (adStyle.equals(AdStyle.FULL)) {
            return R.layout.ad_native_full;
        } else {
            return R.layout.ad_native_full;
        }
    }


    /**
     * Success callback from the AdMob loader. It stores the ad and reports success only if no
     * other source has already won and a listener is present.
     */
    private void onAdmobLoaded(com.google.android.gms.ads.nativead.NativeAd unifiedNativeAd) {
        DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": onNativeAdLoaded Admob");
        if (!adLoaded) {
            if (loadListener != null) {
                adSource = "NATIVE_ADMOB";
                admobAd = unifiedNativeAd;
                // The ad's b() value is recorded in settings, in the same way that the Facebook
                // path records the advertiser name and the local path records the app id.
                adSettings.addAdId(unifiedNativeAd.b());
                loadListener.onLoadFinished(this, true);
            }
            // Set even when there is no listener, so a late success from this source cannot
            // overwrite a result.
            adLoaded = true;
        }
    }

    /**
     * Picks a locally recommended app instead of a network ad. This does not touch adLoaded or
     * adSource, so showAd reaches localAd only when the switch finds no usable network ad.
     */
    private void loadLocalAd() {
        try {
            DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": load localAd");
            localAd = RecommendManager.getInstance().pickRecommendApp(context, false);
            if (localAd != null) {
                if (loadListener != null) {
                    // The listener is told about success 300 ms later through a Handler on the
                    // current thread; chooseNextAd runs this step on the main looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadListener.onLoadFinished(NativeAdLoader.this, true);
                        }
                    }, 300);
                }
            } else {
                // When no app is available, the listener hears of the failure after 300 ms, while
                // the chain moves on to the next step straight away.
                if (loadListener != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadListener.onLoadFinished(null, false);
                        }
                    }, 300);
                }
                chooseNextAd();
            }
        } catch (Exception e) {
            // Any error while picking also advances the chain instead of stopping it.
            MainApplication.logException(e);
            chooseNextAd();
        }
    }

    /**
     * Skips MoPub when its unit id setting is "banned" or the MoPub SDK has not finished
     * initialising; in either case the next source is tried.
     */
    private void loadMopubAd() {
        if (!adSettings.getMopubNative().equals("banned")) {
            try {
                if (!MoPub.isSdkInitialized()) {
                    chooseNextAd();
                } else {
                    requestMopubAd();
                }
            } catch (Exception e) {
                MainApplication.logException(e);
                chooseNextAd();
            }
        } else {
            chooseNextAd();
        }
    }

    /**
     * Requests one MoPub native ad and renders it into this loader's own layouts. A failure in the
     * callback or while setting up moves on to the next source.
     */
    private void requestMopubAd() {
        try {
            MoPubNative moPubNative = new MoPubNative(context, adSettings.getMopubNative(), new MoPubNative.MoPubNativeNetworkListener() {
                @Override
                public void onNativeLoad(com.mopub.nativeads.NativeAd nativeAd) {
                    // The latch is set before the listener check, so this success is kept
                    // exclusive even when no listener is present to receive it.
                    if (!adLoaded) {
                        adLoaded = true;
                        if (loadListener != null) {
                            adSource = "NATIVE_MOPUB";
                            mopubAd = nativeAd;
                            loadListener.onLoadFinished(NativeAdLoader.this, true);
                        }

                    }
                }

                @Override
                public void onNativeFail(NativeErrorCode errorCode) {
                    DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": Not display Native mopubAd " + errorCode);
                    MainApplication.logAdFail("NATIVE_MOPUB", context.getClass().getSimpleName() + errorCode.getIntCode());
                    chooseNextAd();
                }
            });

            // MINI and BANNER layouts carry the main text in subTitle, while the others use
            // description; renderMopubView hides subTitle for the latter group to match.
            int textId;
            if (adStyle.equals(AdStyle.MINI) || adStyle.equals(AdStyle.BANNER)) {
                textId = R.id.subTitle;
            } else {
                textId = R.id.description;
            }

            // The binder uses the layout chosen by getLayoutId, so every view id listed here must
            // exist in each ad_native_* layout used with MoPub.
            ViewBinder viewBinder = new ViewBinder.Builder(getLayoutId())
                    .mainImageId(R.id.banner)
                    .iconImageId(R.id.icon)
                    .titleId(R.id.title)
                    .callToActionId(R.id.install)
                    .textId(textId)
                    .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                    .build();
            MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
            // The renderer must be registered before makeRequest, or the loaded ad would have
            // nothing to create its view with.
            moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);
            moPubNative.makeRequest();
        } catch (Exception e) {
            MainApplication.logException(e);
            chooseNextAd();
        }
    }

    /**
     * Builds an AdMob AdLoader with the unit id from settings and sends one request built by
     * AdInitializer. A "banned" unit id skips AdMob and goes to the next source.
     */
    private void loadAdmobAd() {
        if (!adSettings.getAdmobNative().equals("banned")) {
            DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": load admobAd");
            AdLoader.Builder builder = new AdLoader.Builder(context, adSettings.getAdmobNative());

            // Successful native loads go to onAdmobLoaded, which applies the first-success latch.
            builder.forNativeAd(unifiedNativeAd -> onAdmobLoaded(unifiedNativeAd));
            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void k() {
                    super.k();
                }

                // A failed request logs the error code and advances to the next source.
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": Not display Native Admob" + loadAdError.c());
                    MainApplication.logAdFail("NATIVE_ADMOB", context.getClass().getSimpleName() + loadAdError.c());
                    chooseNextAd();
                }

                // Clicks are logged, then passed to the caller's ClickListener if one is set.
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    MainApplication.logAdClick("NATIVE_ADMOB", context.getClass().getSimpleName());
                    if (clickListener != null) {
                        clickListener.onAdClicked();
                    }
                }

                @Override
                public void q() {
                    super.q();
                    DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": onAdLoaded Admob");
                }
            })
                    .withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();
            adLoader.loadAd(AdInitializer.Companion.createAdRequest(context));
        } else {
            DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": banned display Native Admob");
            chooseNextAd();
        }
    }

    /**
     * Runs one step of the source order on the main looper. Each load method calls this again on
     * failure, so steps follow one another through posted messages rather than nested calls. It
     * first increments attemptIndex, then maps the new index to a source.
     */
    private void chooseNextAd() {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                attemptIndex++;
                // Orders above 100000 list one digit per attempt: 1 admob, 2 facebook, 3 mopub, 4 local, 5 nothing
                if (adOrder > 100000 && adOrder < 999999) {
                    // Example: adOrder 241500 gives attempt 1 digit 2 (Facebook), attempt 2 digit
                    // 4 (local), attempt 3 digit 1 (AdMob) and attempt 4 digit 5 (log the end). A
                    // digit of 0 or 6 to 9 matches no case, and the chain stops without a log.
                    try {
                        DebugLog.verbose("NativeAds", "chooseAdNative" + attemptIndex + " vs " + String.valueOf(adOrder).charAt(attemptIndex - 1));
                        // The digit is read from the decimal string at attemptIndex - 1. Once the
                        // index passes the sixth digit, charAt throws, and the catch below logs it
                        // and calls reportNoAd.
                        switch (Integer.parseInt(String.valueOf(String.valueOf(adOrder).charAt(attemptIndex - 1)))) {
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
                                loadLocalAd();
                                break;
                            case 5:
                                reportNoAd();
                                break;
                        }
                    } catch (Exception e) {
                        MainApplication.logException(e);
                        reportNoAd();
                    }
                } else {
                    // The three-digit codes use fixed orders: 100 tries AdMob, Facebook, MoPub,
                    // local; 200 tries Facebook, AdMob, MoPub, local; 300 tries MoPub, AdMob,
                    // Facebook, local. Step 5 logs NATIVE_NOTHING, and any later index matches no
                    // case.
                    switch (adOrder) {
                        case 100:
                            switch (attemptIndex) {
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
                                    loadLocalAd();
                                    break;
                                case 5:
                                    reportNoAd();
                                    break;
                            }
                            break;
                        case 200:
                            switch (attemptIndex) {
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
                                    loadLocalAd();
                                    break;
                                case 5:
                                    reportNoAd();
                                    break;
                            }
                            break;
                        case 300:
                            switch (attemptIndex) {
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
                                    loadLocalAd();
                                    break;
                                case 5:
                                    reportNoAd();
                                    break;
                            }
                            break;
                        // Any other code follows the same order as 100; loadNative already maps
                        // unknown settings to 100.
                        default:
                            switch (attemptIndex) {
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
                                    loadLocalAd();
                                    break;
                                case 5:
                                    reportNoAd();
                                    break;
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * Requests a Facebook ad whose type follows bannerType: a NativeBannerAd with the
     * native-banner unit id for the no-banner styles, and a full NativeAd otherwise. Only the
     * full-native unit id setting is checked for "banned".
     */
    private void loadFacebookAd() {
        if (!adSettings.getFacebookNative().equals("banned")) {
            DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": load facebookAd");
            try {
                if (bannerType.equals(BannerType.NATIVE_NO_BANNER)) {
                    // Declared final so that the anonymous listener can compare the ad passed to
                    // its callback with this exact instance.
                    final com.facebook.ads.NativeBannerAd nativeBannerAd = new com.facebook.ads.NativeBannerAd(context, adSettings.getFacebookNativeBanner());
                    nativeBannerAd.loadAd(
                            nativeBannerAd.buildLoadAdConfig()
                                    .withAdListener(new NativeAdListener() {
                                        @Override
                                        public void onMediaDownloaded(Ad ad) {

                                        }

                                        @Override
                                        public void onLoggingImpression(Ad ad) {

                                        }

                                        @Override
                                        public void onAdLoaded(Ad ad) {
                                            DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": onAdLoaded facebookAd");
                                            if (!adLoaded) {
                                                // A callback for any other ad object skips to the
                                                // next source, and adLoaded stays false, so a later
                                                // source can still win.
                                                if (ad != nativeBannerAd) {
                                                    chooseNextAd();
                                                    return;
                                                } else {
                                                    // The ad is stored only when a listener is present;
                                                    // adLoaded is set after this block either way.
                                                    if (loadListener != null) {
                                                        adSource = "NATIVE_FACEBOOK";
                                                        facebookBannerAd = nativeBannerAd;
                                                        adSettings.addAdId(facebookBannerAd.getAdvertiserName());
                                                        loadListener.onLoadFinished(NativeAdLoader.this, true);

                                                    }
                                                }
                                                adLoaded = true;
                                            }
                                        }

                                        @Override
                                        public void onError(Ad ad, AdError adError) {
                                            DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": Not display Native banner facebookAd" + adError.getErrorMessage());
                                            MainApplication.logAdFail("NATIVE_FACEBOOK", context.getClass().getSimpleName() + adError.getErrorMessage());
                                            chooseNextAd();
                                        }

                                        @Override
                                        public void onAdClicked(Ad ad) {
                                            MainApplication.logAdClick("NATIVE_FACEBOOK", context.getClass().getSimpleName());
                                            if (clickListener != null) {
                                                clickListener.onAdClicked();
                                            }
                                        }

                                    }).build());
                } else {
                    // Full native ad for the banner-carrying styles; showAd renders it with
                    // renderFacebookAd.
                    final NativeAd nativeAd = new NativeAd(context, adSettings.getFacebookNative());

                    nativeAd.loadAd(
                            nativeAd.buildLoadAdConfig()
                                    .withAdListener(new NativeAdListener() {
                                        @Override
                                        public void onMediaDownloaded(Ad ad) {
                                            DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": onMediaDownloaded");
                                        }

                                        @Override
                                        public void onLoggingImpression(Ad ad) {
                                        }

                                        @Override
                                        public void onAdLoaded(Ad ad) {
                                            DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": onAdLoaded facebookAd");
                                            if (!adLoaded) {
                                                // Same identity check as the banner path: a foreign
                                                // ad object advances the chain without claiming the
                                                // latch.
                                                if (ad != nativeAd) {
                                                    chooseNextAd();
                                                    return;
                                                } else {
                                                    if (loadListener != null) {
                                                        adSource = "NATIVE_FACEBOOK";
                                                        facebookAd = nativeAd;
                                                        adSettings.addAdId(facebookAd.getAdvertiserName());
                                                        loadListener.onLoadFinished(NativeAdLoader.this, true);
                                                    }
                                                }
                                                adLoaded = true;
                                            }
                                        }

                                        @Override
                                        public void onError(Ad ad, AdError adError) {
                                            DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": Not display Native facebookAd" + adError.getErrorMessage());
                                            MainApplication.logAdFail("NATIVE_FACEBOOK", context.getClass().getSimpleName() + adError.getErrorMessage());
                                            chooseNextAd();
                                        }

                                        @Override
                                        public void onAdClicked(Ad ad) {
                                            MainApplication.logAdClick("NATIVE_FACEBOOK", context.getClass().getSimpleName());
                                            if (clickListener != null) {
                                                clickListener.onAdClicked();
                                            }
                                        }
                                    }).build());
                }
            } catch (Throwable throwable) {
                // Throwable is caught here, not just Exception, so an error raised inside the SDK
                // while building or loading still moves on to the next source.
                MainApplication.logException(throwable);
                DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": Exception display Native facebookAd");
                chooseNextAd();
            }
        } else {
            DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": banned display Native facebookAd");
            chooseNextAd();
        }
    }

    /**
     * Marks the end of the source order by logging an event only; the LoadListener is not called
     * here.
     */
    private void reportNoAd() {
        MainApplication.logAdEvent("NATIVE_NOTHING", context.getClass().getSimpleName());
    }

    /**
     * Visual variants that pick the layout; setAdStyle also derives bannerType from them.
     */
    public enum AdStyle {
        FULL,
        NOBANNER,
        MINI,
        BANNER,
        BANNER2
    }

    /**
     * Decides whether Facebook loads a NativeBannerAd or a full NativeAd, and which AdMob layout
     * is inflated.
     */
    private enum BannerType {
        NATIVE_NO_BANNER,
        NATIVE_BANNER
    }

    /**
     * Binds an AdMob native ad into an inflated CardView layout: small for NATIVE_NO_BANNER and
     * full otherwise. It then registers the ad with its NativeAdView.
     */
    private View renderAdmobView(com.google.android.gms.ads.nativead.NativeAd unifiedNativeAd) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The root of both AdMob layouts must be a CardView, or this cast throws; showAd catches
        // that and returns null.
        FrameLayout nativeAdLayout = (CardView) inflater.inflate((bannerType.equals(BannerType.NATIVE_NO_BANNER)) ? R.layout.ad_admob_small : R.layout.ad_admob, null, false);


        com.google.android.gms.ads.nativead.NativeAdView adView = nativeAdLayout.findViewById(R.id.native_ad_view);
        // Each asset view is registered with the NativeAdView before setNativeAd, so the SDK can
        // track impressions and clicks on those views.
        adView.setMediaView(adView.findViewById(R.id.media_view));
        adView.setHeadlineView(adView.findViewById(R.id.primary));
        adView.setBodyView(adView.findViewById(R.id.body));
        adView.setCallToActionView(adView.findViewById(R.id.cta));
        adView.setIconView(adView.findViewById(R.id.icon));
        adView.setStarRatingView(adView.findViewById(R.id.rating_bar));
        adView.setAdvertiserView(adView.findViewById(R.id.secondary));

        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.e());
        // The body view is filled only if the layout has one, since not every layout needs to
        // include it.
        if (adView.getBodyView() != null) {
            ((TextView) adView.getBodyView()).setText(unifiedNativeAd.c());
        }
        ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.d());

        // A missing icon becomes INVISIBLE and keeps its space, while a missing rating or
        // advertiser becomes GONE and collapses.
        com.google.android.gms.ads.nativead.NativeAd.Image icon = unifiedNativeAd.f();

        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.a());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (unifiedNativeAd.g() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(unifiedNativeAd.g().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (unifiedNativeAd.b() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(unifiedNativeAd.b());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        // Called last, after every asset view is filled and registered, which is the order the SDK
        // expects for binding.
        adView.setNativeAd(unifiedNativeAd);
        return nativeAdLayout;
    }

    /**
     * Renders a Facebook NativeBannerAd with the SDK's HEIGHT_100 template in the same dark
     * colours as renderFacebookAd. It is wrapped to full width and content height, not to a fixed
     * height.
     */
    private View renderFacebookBannerView(com.facebook.ads.NativeBannerAd nativeBannerAd) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        NativeAdViewAttributes viewAttributes = new NativeAdViewAttributes(context)
                .setBackgroundColor(ContextCompat.getColor(context, R.color.dark_theme_for_ad))
                .setTitleTextColor(ContextCompat.getColor(context, R.color.dark_primary_text))
                .setDescriptionTextColor(ContextCompat.getColor(context, R.color.dark_secondary_text))
                .setButtonColor(ContextCompat.getColor(context, R.color.dark_primary_text))
                .setButtonTextColor(ContextCompat.getColor(context, R.color.google_play_color));

        View adView = NativeBannerAdView.render(context, nativeBannerAd, NativeBannerAdView.Type.HEIGHT_100, viewAttributes);

        AdComponentFrameLayout nativeAdLayout = new NativeAdLayout(context);
        nativeAdLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nativeAdLayout.addView(adView);
        return nativeAdLayout;
    }

    /**
     * Builds the house-ad view for a recommended app from the style's layout. A tap on the card or
     * on its install button logs the click, opens the app's store page and notifies the
     * ClickListener.
     */
    public View renderRecommendView(final RecommendApp recommendApp) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layouts returned by getLayoutId must have a FrameLayout root for this cast to
        // succeed.
        final FrameLayout nativeLayout = (FrameLayout) inflater.inflate(getLayoutId(), null, false);

        // Tapping the card first tries the store app's market URI, then the web store page. If
        // both fail, the error is dropped, and the ClickListener is still called.
        nativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainApplication.logHomeAdClick(recommendApp.getId(), context.getClass().getSimpleName());
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + recommendApp.getId()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } catch (Exception e) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + recommendApp.getId()));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } catch (Exception ex) {
                    }
                }
                if (clickListener != null) {
                    clickListener.onAdClicked();
                }
            }
        });

        // Any view the layout lacks comes back null from the holder, hence the null checks below.
        // Only titleView is used without a check.
        NativeViewHolder viewHolder = new NativeViewHolder(nativeLayout);
        DebugLog.verbose("NativeAds", "recommendApp.getTitle()" + recommendApp.getTitle());
        viewHolder.titleView.setText(recommendApp.getTitle());
        if (viewHolder.descriptionView != null) {
            viewHolder.descriptionView.setText(recommendApp.getDescription());
        }
        // Glide loads the icon and banner URLs into their views asynchronously; a failure while
        // starting the loads is logged and the view is still returned.
        try {
            if (viewHolder.iconView != null) {
                Glide.with(context).load(recommendApp.getUrlIcon()).into(viewHolder.iconView);
            }
            if (viewHolder.bannerView != null) {
                Glide.with(context).load(recommendApp.getUrlBanner()).into(viewHolder.bannerView);
            }
        } catch (Exception e) {
            DebugLog.error("NativeAds", MediaUtils.stackTraceToString(e));
        }

        // The install button repeats the card's click handling, so a tap on it gives the same
        // store launch and callback.
        if (viewHolder.installView != null) {
            viewHolder.installView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainApplication.logHomeAdClick(recommendApp.getId(), context.getClass().getSimpleName());
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + recommendApp.getId()));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } catch (Exception e) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + recommendApp.getId()));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        } catch (Exception ex) {
                        }
                    }
                    if (clickListener != null) {
                        clickListener.onAdClicked();
                    }
                }
            });
        }

        // An ad marker image is inserted first in adChoicesLayout when the layout has one.
        LinearLayout adChoicesLayout = nativeLayout.findViewById(R.id.adChoicesLayout);
        ImageView adIcon;
        if (adChoicesLayout != null) {
            adIcon = new ImageView(context);
            adIcon.setImageResource(R.drawable.ic_ad);
            adChoicesLayout.addView(adIcon, 0);
        }

        // The app id is recorded in settings each time this view is built, but only when the id is
        // non-null.
        if (recommendApp.getId() != null) {
            adSettings.addAdId(recommendApp.getId());
        }

        return nativeLayout;
    }

    /**
     * Creates and binds the MoPub ad view. The order matters: createAdView, then renderAdView to
     * fill it, then prepare to attach tracking. It returns null if any step throws.
     */
    public View renderMopubView(final com.mopub.nativeads.NativeAd nativeAd) {
        try {
            View adView = nativeAd.createAdView(context, null);
            nativeAd.renderAdView(adView);
            nativeAd.prepare(adView);

            LinearLayout adChoicesLayout = adView.findViewById(R.id.adChoicesLayout);
            // Only clicks are handled: each one is logged and passed to the ClickListener, while
            // impressions are ignored.
            nativeAd.setMoPubNativeEventListener(new com.mopub.nativeads.NativeAd.MoPubNativeEventListener() {
                @Override
                public void onImpression(View view) {

                }

                @Override
                public void onClick(View view) {
                    MainApplication.logAdClick("NATIVE_MOPUB", context.getClass().getSimpleName());
                    if (clickListener != null) {
                        clickListener.onAdClicked();
                    }
                }
            });
            // Styles other than MINI and BANNER bind their text to description, so the unused
            // subTitle is hidden for them.
            if (!adStyle.equals(AdStyle.MINI) && !adStyle.equals(AdStyle.BANNER)) {
                adView.findViewById(R.id.subTitle).setVisibility(View.GONE);
            }
            // The layout's ad marker row is hidden, and MoPub's own privacy icon is shown instead.
            adChoicesLayout.setVisibility(View.GONE);
            adView.findViewById(R.id.native_privacy_information_icon_image).setVisibility(View.VISIBLE);
            return adView;
        } catch (Exception e) {
            MainApplication.logException(e);
        }
        return null;
    }

    public AdStyle getAdStyle() {
        return adStyle;
    }

    /**
     * Returns a view for the stored ad, or null for premium users, when nothing is stored, or when
     * rendering throws. The style must match the banner type in use, or IllegalArgumentException
     * is thrown and turned into null by the catch.
     */
    public View showAd() {
        if (!adSettings.getPremium()) {
            try {
                DebugLog.verbose("NativeAds", "showAdApi" + adSource);
                // setAdStyle always sets adStyle and bannerType together, so for the loader's own
                // style this check passes.
                if (!isStyleSupported(adStyle)) {
                    throw new IllegalArgumentException("chon sai type ads và type native");
                }

                // The cases have no break: when a source's ad object is null, control falls into
                // the next case, logging that source's event too, and finally reaches localAd.
                switch (adSource) {
                    case "NATIVE_ADMOB":
                        MainApplication.logAdEvent("NATIVE_ADMOB", context.getClass().getSimpleName());
                        // Show the ad.
                        if (admobAd != null) {
                            return renderAdmobView(admobAd);
                        }
                    // A full NativeAd takes priority over a NativeBannerAd, though a single load
                    // stores only one of them.
                    case "NATIVE_FACEBOOK":
                        MainApplication.logAdEvent("NATIVE_FACEBOOK", context.getClass().getSimpleName());
                        if (facebookAd != null) {
                            return renderFacebookAd(facebookAd);
                        } else if (facebookBannerAd != null) {
                            return renderFacebookBannerView(facebookBannerAd);
                        }
                    case "NATIVE_MOPUB":
                        MainApplication.logAdEvent("NATIVE_MOPUB", context.getClass().getSimpleName());
                        if (mopubAd != null) {
                            return renderMopubView(mopubAd);
                        }
                }
                // Reached for NATIVE_DEFAULT, or when every matched case lacked an ad object; the
                // event name joins NATIVE_DEFAULT and the app id.
                if (localAd != null) {
                    MainApplication.logHomeAdEvent("NATIVE_DEFAULT" + localAd.getId(), context.getClass().getSimpleName());
                    return renderRecommendView(localAd);
                }
                return null;
            } catch (Throwable throwable) {
                MainApplication.logException(throwable);
            }
        }
        return null;
    }

    /**
     * True when the style needs the same banner type the loader currently uses. For example, MINI
     * matches only NATIVE_NO_BANNER, and FULL matches only NATIVE_BANNER.
     */
    public boolean isStyleSupported(AdStyle style) {
        if (style.equals(AdStyle.MINI) || style.equals(AdStyle.NOBANNER)) {
            return bannerType.equals(BannerType.NATIVE_NO_BANNER);
        } else {
            return bannerType.equals(BannerType.NATIVE_BANNER);
        }
    }

    /**
     * Synchronous alternative to loadNative: it picks a local recommendation, sets adSource to
     * NATIVE_DEFAULT and returns this. It returns null for premium users, when no app is
     * available, or on error, and no listener is called.
     */
    public NativeAdLoader loadDefaultAd() {
        if (!adSettings.getPremium()) {
            try {
                DebugLog.verbose("NativeAds", context.getClass().getSimpleName() + ": load localAd");
                localAd = RecommendManager.getInstance().pickRecommendApp(context, false);
                if (localAd != null) {
                    MainApplication.logAdEvent("NATIVE ADS DEFAULT", context.getClass().getSimpleName());
                    adSource = "NATIVE_DEFAULT";
                    return this;
                }
            } catch (Exception e) {
                MainApplication.logException(e);
            }
        }
        return null;
    }

    /**
     * Starts the asynchronous chain for non-premium users. It turns the settings value into
     * adOrder and runs the first step; the result then arrives through the LoadListener.
     */
    public void loadNative() {
        if (!adSettings.getPremium()) {
            DebugLog.verbose("NativeAds", "loadNative");
            attemptIndex = 0;
            int chooseNative = (int) adSettings.getChooseNative();
            // Small values from 1 to 999 other than 100, 200 and 300 act as weights for a random
            // choice between the AdMob-first and Facebook-first orders.
            if (chooseNative > 0 && chooseNative < 1000) {
                if (chooseNative == 100 || chooseNative == 200 || chooseNative == 300) {
                    adOrder = chooseNative;
                } else {
                    Random r = new Random();
                    // nextInt(n + 1) returns 0 to n, and only 0 chooses 200. For example, a
                    // setting of 4 gives five outcomes, so Facebook goes first one time in five
                    // and AdMob four times in five.
                    int randomNative = r.nextInt(chooseNative + 1);
                    if (randomNative > 0) {
                        adOrder = 100;
                    } else {
                        adOrder = 200;
                    }
                }
            } else if (chooseNative > 100000 && chooseNative < 999999) {
                // A six-digit setting from 100001 to 999998 is used as a digit-by-digit order and
                // read in chooseNextAd.
                adOrder = chooseNative;
            } else {
                // Zero, negative values and any other range fall back to the default AdMob-first
                // order.
                adOrder = 100;
            }
            chooseNextAd();
        }
    }

    /**
     * Called with this loader and true on success. The local path reports failure with a null
     * loader and false, and may do so before a later source succeeds.
     */
    public interface LoadListener {
        void onLoadFinished(NativeAdLoader adLoader, boolean isAdLoaded);
    }

    public NativeAdLoader setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public NativeAdLoader setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
        return this;
    }

    /**
     * Sets the style and derives bannerType from it; call this before loadNative, because both the
     * Facebook request and the MoPub binder read these values.
     */
    public NativeAdLoader setAdStyle(AdStyle adStyle) {
        this.adStyle = adStyle;
        if (adStyle.equals(AdStyle.MINI) || adStyle.equals(AdStyle.NOBANNER)) {
            bannerType = BannerType.NATIVE_NO_BANNER;
        } else {
            bannerType = BannerType.NATIVE_BANNER;
        }
        return this;
    }

    public interface ClickListener {
        void onAdClicked();
    }

    /**
     * Releases every ad object this loader holds; the null checks let it run whatever sources
     * loaded, including none. Facebook ads are unregistered from their views before they are
     * destroyed.
     */
    public void destroy() {
        if (admobAd != null) {
            admobAd.a();
        }

        if (facebookAd != null) {
            facebookAd.unregisterView();
            facebookAd.destroy();
        }

        if (facebookBannerAd != null) {
            facebookBannerAd.unregisterView();
            facebookBannerAd.destroy();
        }

        if (mopubAd != null) {
            mopubAd.destroy();
        }
    }

    /**
     * Looks up the shared view ids in an ad_native_* layout; a field is null when the layout lacks
     * that id.
     */
    public class NativeViewHolder {
        public ImageView iconView;
        public ImageView bannerView;
        public TextView descriptionView;
        public TextView titleView;
        public TextView installView;

        public NativeViewHolder(View layoutView) {
            iconView = layoutView.findViewById(R.id.icon);
            bannerView = layoutView.findViewById(R.id.banner);

            RatingBar rating = layoutView.findViewById(R.id.rating);
            descriptionView = layoutView.findViewById(R.id.description);
            CardView installLayout = layoutView.findViewById(R.id.install_layout);

            installView = layoutView.findViewById(R.id.install);
            // The install view is styled through ViewUtils only when the layout has one.
            if (installView != null) {
                ViewUtils.styleButton(context, installView);
            }
            titleView = layoutView.findViewById(R.id.title);

            TextView subTitle = layoutView.findViewById(R.id.subTitle);
        }
    }
}

package com.jalrito.advertisement.consent;

import android.content.Context;
import android.content.SharedPreferences;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.ads.AdRequest;
import com.jalrito.advertisement.consent.listener.BooleanConsentListener;
import com.jalrito.advertisement.consent.listener.ConsentListener;
import com.jalrito.screenrecorder.R;

/**
 * Asks for and keeps the user's consent to personalised ads, and hands the ad loaders their ad
 * request. Consent is asked for only where the location look-up says the user is in the EEA or at
 * an unknown place; elsewhere ads may be personalised without it.
 */
public class AdInitializer {
    public static final Companion Companion = new Companion();
    public static final Helper helper = new Helper();

    private static final String PREFS = "ad_consent";
    private static final String KEY_CONSENT_GIVEN = "consent_given";

    private final Context context;
    private final String privacyUrl;

    /**
     * The publisher id, test device and form options are what the consent service would be asked
     * with; its stand-in look-up needs none of them, and the form always offers both answers.
     */
    public AdInitializer(Context context, String publisherId, String privacyUrl, String testDeviceId,
                         boolean adFreeOption, boolean nonPersonalizedOption) {
        this.context = context;
        this.privacyUrl = privacyUrl;
    }

    /**
     * Shows the consent form once, where consent is needed and none was given yet.
     */
    public void requestConsent(BooleanConsentListener listener) {
        boolean eeaOrUnknown = helper.isInEeaOrUnknown(context);
        if (eeaOrUnknown && !prefs(context).contains(KEY_CONSENT_GIVEN)) {
            showForm(given -> listener.onConsentResult(true));
        } else {
            listener.onConsentResult(eeaOrUnknown);
        }
    }

    /**
     * Shows the consent form again where consent is needed, so the user can change the answer.
     */
    public void requestConsent(ConsentListener listener) {
        if (helper.isInEeaOrUnknown(context)) {
            showForm(given -> listener.onConsentChanged(true, given));
        } else {
            listener.onConsentChanged(false, helper.isConsentGiven(context));
        }
    }

    private void showForm(Answer answer) {
        new MaterialDialog.Builder(context)
                .title(R.string.ad_consent_title)
                .content(context.getString(R.string.ad_consent_message, privacyUrl))
                .positiveText(R.string.ad_consent_agree)
                .negativeText(R.string.ad_consent_disagree)
                .cancelable(false)
                .onAny((dialog, which) -> {
                    boolean given = which == DialogAction.POSITIVE;
                    prefs(context).edit().putBoolean(KEY_CONSENT_GIVEN, given).apply();
                    answer.onAnswer(given);
                })
                .show();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private interface Answer {
        void onAnswer(boolean consentGiven);
    }

    public static class Helper {
        /** True where consent is asked for: the user is in the EEA or at an unknown place. */
        public boolean isInEeaOrUnknown(Context context) {
            return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
        }

        public boolean isConsentGiven(Context context) {
            return !isInEeaOrUnknown(context) || prefs(context).getBoolean(KEY_CONSENT_GIVEN, false);
        }

        public String getLocationInfo(Context context) {
            return isInEeaOrUnknown(context) ? "EEA or unknown" : "outside the EEA";
        }
    }

    public static class Companion {
        /** Ads are personalised only with consent. */
        public AdRequest createAdRequest(Context context) {
            return new AdRequest(!helper.isConsentGiven(context));
        }
    }
}

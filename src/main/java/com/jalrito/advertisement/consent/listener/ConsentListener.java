package com.jalrito.advertisement.consent.listener;

/**
 * Hears the consent the user gave; isEEAorUnknown tells whether the user is in the EEA or at an
 * unknown place, where consent is asked for.
 */
public interface ConsentListener {
    void onConsentChanged(boolean isEEAorUnknown, boolean isConsentGiven);
}

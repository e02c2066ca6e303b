package com.jalrito.advertisement.consent.listener;

/**
 * Hears the consent the user gave; isGPDR tells whether the user is in the EEA or at an unknown
 * place, where consent is asked for.
 */
public interface ConsentListener {
    void onConsentChanged(boolean isGPDR, boolean isConsentGiven);
}

package com.jalrito.advertisement.consent.listener;

/**
 * Hears, once consent is settled, whether the user is in the EEA or at an unknown place.
 */
public interface BooleanConsentListener {
    void onConsentResult(boolean isEEAorUnknown);
}

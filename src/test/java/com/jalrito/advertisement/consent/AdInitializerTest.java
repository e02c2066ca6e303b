/*
 * Checks AdInitializer's consent flow. requestConsent shows a MaterialDialog form. The positive
 * button stores consent and the negative one withdraws it, as read back through the static helper.
 * Companion.createAdRequest builds personalized requests only while consent is given. Both
 * listener kinds hear the answer, and a start-time request made when an answer is already kept
 * shows no form but still calls its listener.
 */
package com.jalrito.advertisement.consent;

import static com.jalrito.advertisement.AdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.advertisement.AdsHost;
import com.jalrito.advertisement.consent.listener.BooleanConsentListener;
import com.jalrito.advertisement.consent.listener.ConsentListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdInitializerTest {

    @Test
    public void bothListenersHearTheAnswerAndItIsKept() {
        AppCompatActivity activity = AdsHost.activity();
        List<String> heard = new ArrayList<>();
        AdInitializer initializer = new AdInitializer(activity, "ca-app-pub-0000000000000000",
                "https://privacy.example/policy", "", false, true);
        // The start listener gets only isEEAorUnknown; the settings listener also gets whether
        // consent was given. heard records the calls in order.
        BooleanConsentListener atStart = isEEAorUnknown -> heard.add("start " + isEEAorUnknown);
        ConsentListener fromSettings = (isEEAorUnknown, given) -> heard.add("settings " + isEEAorUnknown + " " + given);

        initializer.requestConsent(atStart);
        MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog();
        form.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(AdInitializer.helper.isConsentGiven(activity));
        // With consent given, requests are personalized.
        assertFalse(AdInitializer.Companion.createAdRequest(activity).isNonPersonalized());

        initializer.requestConsent(fromSettings);
        form = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Refusing on the second form reaches the settings listener as "settings true false" and
        // flips requests to non-personalized.
        form.getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        assertFalse(AdInitializer.helper.isConsentGiven(activity));
        assertTrue(AdInitializer.Companion.createAdRequest(activity).isNonPersonalized());

        // the kept answer is not asked for again at start
        initializer.requestConsent(atStart);
        // The latest dialog is still the second form, so no third form opened; the third "start
        // true" entry shows the listener was still called.
        assertSame(form, ShadowDialog.getLatestDialog());
        assertEquals(List.of("start true", "settings true false", "start true"), heard);
    }
}

/*
 * Tests that the native ad row in settings renders the layout variant named by the string stored
 * under its own key, native_pref_ad1. Both the androidx NativeAdPreferenceCompat and the framework
 * NativeAdPreference are checked. setUp makes AdsHost recommend another app, so with no ad ready
 * the row shows that app's title, "Other app". Variants are told apart by which of R.id.banner and
 * R.id.description exist in the row: BANNER has only the banner, MINI neither, NOBANNER only the
 * description, and FULL or an unknown name such as LARGE both.
 */
package com.jalrito.advertisement.ads.support.Preference;

import static com.jalrito.advertisement.AdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrito.advertisement.AdsHost;
import com.jalrito.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdPreferenceTest {
    private AppCompatActivity activity;

    /** A settings screen with one ad row, as the settings screens hold it. */
    public static class Screen extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            NativeAdPreferenceCompat ad = new NativeAdPreferenceCompat(requireContext());
            ad.setKey("native_pref_ad1");
            screen.addPreference(ad);
            setPreferenceScreen(screen);
        }
    }

    /** The same on the framework's settings screen. */
    public static class FrameworkScreen extends android.preference.PreferenceFragment {
    }

    @Before
    public void setUp() {
        activity = AdsHost.activity();
        // the pool has nothing ready yet: the row shows the app's own recommendation
        AdsHost.recommend(activity, "com.example.other", "Other app");
    }

    /**
     * Writes the style before creating the fragment, so the preference finds it when it binds. A
     * fresh Screen replaces the content on every call, so repeated calls in one test each bind
     * again.
     */
    private View showRow(String style) {
        AdsHost.prefs(activity).edit().putString("native_pref_ad1", style).apply();
        Screen screen = new Screen();
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, screen).commitNow();
        idle();
        RecyclerView list = screen.getListView();
        // RecyclerView creates its rows only during layout, so the list is measured and laid out
        // by hand at 1080 by 1920 before row 0 is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Row 0 is a LinearLayout whose first child is the ad's own view.
        return ((LinearLayout) list.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void theRowShowsTheStyleNamedInItsPreference() {
        View banner = showRow("BANNER");
        assertEquals("Other app", ((TextView) banner.findViewById(R.id.title)).getText().toString());
        assertNotNull(banner.findViewById(R.id.banner));
        assertNull(banner.findViewById(R.id.description));

        View mini = showRow("MINI");
        assertNull(mini.findViewById(R.id.banner));
        assertNull(mini.findViewById(R.id.description));

        View nobanner = showRow("NOBANNER");
        assertNull(nobanner.findViewById(R.id.banner));
        assertNotNull(nobanner.findViewById(R.id.description));
    }

    @Test
    public void aStyleNameThatIsNoStyleShowsTheFullAd() {
        // LARGE is not a style the tests use elsewhere; both preference kinds fall back to the
        // layout with banner and description.
        View framework = frameworkRow("LARGE");
        assertNotNull(framework.findViewById(R.id.banner));
        assertNotNull(framework.findViewById(R.id.description));
        View compat = showRow("LARGE");
        assertNotNull(compat.findViewById(R.id.banner));
        assertNotNull(compat.findViewById(R.id.description));
    }

    @Test
    public void theFrameworkPreferenceShowsTheStyleNamedInItsPreference() {
        View full = frameworkRow("FULL");
        assertNotNull(full.findViewById(R.id.banner));
        assertNotNull(full.findViewById(R.id.description));
    }

    private View frameworkRow(String style) {
        AdsHost.prefs(activity).edit().putString("native_pref_ad1", style).apply();
        FrameworkScreen host = new FrameworkScreen();
        // commitNow attaches the fragment at once, so its PreferenceManager exists for the next
        // lines.
        activity.getFragmentManager().beginTransaction().add(host, "host").commitNow();
        NativeAdPreference ad = new NativeAdPreference(activity);
        ad.setKey("native_pref_ad1");
        android.preference.PreferenceScreen screen = host.getPreferenceManager().createPreferenceScreen(activity);
        screen.addPreference(ad);
        // A null convertView makes getView build a new row; the LinearLayout serves only as a
        // parent to inflate against.
        ViewGroup row = (ViewGroup) ad.getView(null, new LinearLayout(activity));
        return row.getChildAt(0);
    }
}

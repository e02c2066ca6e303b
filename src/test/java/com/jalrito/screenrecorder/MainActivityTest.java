/*
 * Tests MainActivity under Robolectric. launch() builds the activity through setup and idles so
 * posted start work has run. dialog() picks the newest shown MaterialDialog with a given title,
 * since another dialog such as the consent form may be newer. shownSnackbar() searches the view
 * tree depth first. The tests cover the first-start screen and storage permission, drawer and
 * options menu routing, a premium purchase that leaves an unpaid screen unchanged, and back: an
 * interstitial, then the exit dialog, or the floating control when minimize_on_record is set.
 */
package com.jalrito.screenrecorder;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.jalrito.advertisement.About;
import com.jalrito.advertisement.Help;
import com.jalrito.screenrecorder.serviceApi.ControlService;
import com.jalrito.utilscommon.kts.ui.RecommendAppActivity;
import com.jalrito.utilscommon.prefs.SettingsStore;

import org.junit.Before;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: start, drawer and menu, premium, leaving, and the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SettingsStore prefs;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = new SettingsStore(app);
    }

    /**
     * Shared by the tests below, so every test starts from a fully set-up activity with an idle
     * looper.
     */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The last shown dialog with this title (the ad consent dialog may open beside it). */
    static MaterialDialog dialog(String title) {
        // Walks from the newest dialog to the oldest, so the most recent one with the title wins.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof MaterialDialog
                    && title.equals(((MaterialDialog) shown.get(i)).getTitleView().getText().toString())) {
                return (MaterialDialog) shown.get(i);
            }
        }
        // Thrown as an AssertionError, so a missing dialog fails the test and names the title.
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Returns the first SnackbarLayout met depth first, checking a view before its children, or
     * null when none is in the tree.
     */
    static Snackbar.SnackbarLayout shownSnackbar(View view) {
        if (view instanceof Snackbar.SnackbarLayout) return (Snackbar.SnackbarLayout) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Snackbar.SnackbarLayout found = shownSnackbar(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void startShowsTheMainScreenAndAsksForStorage() {
        MainActivity activity = launch();

        assertEquals(app.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tablayout);
        assertEquals(2, tabs.getTabCount());
        assertNotNull(tabs.getTabAt(1).getIcon());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertNotNull(nav.getHeaderView(0).findViewById(R.id.headerLayout));
        assertNotNull(activity.findViewById(R.id.adContainer));
        // The open count is 1 after the first launch, as each test starts with fresh preferences.
        assertEquals(1, prefs.getCountOpenApp());

        // storage asked under code 1; a refusal shows a snackbar whose OK asks again
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Storage is requested under code 1, and the result below is fed back under the same code.
        assertEquals(1, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Both results are denied, which must lead to the storage snackbar.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        Snackbar.SnackbarLayout snackbar = shownSnackbar(activity.coordinatorLayout);
        assertEquals(app.getString(R.string.storage_permissions_need_access),
                ((TextView) snackbar.findViewById(R.id.snackbar_text)).getText().toString());
        snackbar.findViewById(R.id.snackbar_action).performClick();
        // A new request, different from the first, was recorded after OK, again under code 1.
        assertNotSame(request, shadow.getLastRequestedPermission());
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void drawerAndMenuOpenTheirScreens() {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Pairs of drawer item id and the activity class that selecting it must start.
        Object[][] items = {
                {R.id.nav_edit_video, EditVideoActivity.class.getName()},
                {R.id.nav_setting, SettingActivity.class.getName()},
                {R.id.nav_recommend_app, RecommendAppActivity.class.getName()},
                {R.id.nav_about, About.class.getName()},
        };
        for (Object[] item : items) {
            activity.onNavigationItemSelected(nav.getMenu().findItem((Integer) item[0]));
            assertEquals(item[1], shadow.getNextStartedActivity().getComponent().getClassName());
        }
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_rate_us));
        // Rate us opens the store details page for this package.
        assertEquals("market://details?id=" + app.getPackageName(), shadow.getNextStartedActivity().getDataString());
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share opens a chooser whose inner intent's text ends with the package name.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getPackageName()));

        // clickMenuItem returns true only when the options menu handled the item; each handled
        // item starts one activity.
        assertTrue(shadow.clickMenuItem(R.id.help_feedback));
        assertEquals(Help.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadow.clickMenuItem(R.id.action_settings));
        assertEquals(SettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadow.clickMenuItem(R.id.action_about));
        assertEquals(About.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goPremiumAsksTheStoreAndLeavesAnUnpaidScreenAsItIs() {
        MainActivity activity = launch();
        e.e.a.a billing = e.e.a.a.f.a(activity.getApplication());
        // asked holds the purchase request count before the dialog, so the check below expects
        // exactly one more.
        int asked = billing.getPurchaseRequests();
        android.view.ViewGroup banner = activity.findViewById(R.id.adContainer);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner is shown and filled before premium is attempted, so the later checks show it
        // was left alone.
        assertTrue(banner.getChildCount() > 0);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_go_premium));
        MaterialDialog dialog = dialog(app.getString(R.string.premium));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(asked + 1, billing.getPurchaseRequests());
        // The premium dialog is marked as shown, but no purchase completed: premium stays false,
        // both menu items stay visible and the banner stays.
        assertFalse(prefs.getShowDialogPremium());
        assertFalse(prefs.getPremium());
        MenuItem premiumItem = shadowOf(activity).getOptionsMenu().findItem(R.id.go_premium);
        assertTrue(premiumItem.isVisible());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.recommend).isVisible());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildCount() > 0);
    }

    @Test
    public void backShowsAnInterstitialWhenTheCapAllowsThenTheExitDialog() {
        MainActivity activity = launch();
        // The looper is advanced one second before back, after which the test expects an
        // interstitial session to be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.onBackPressed();
        // the interstitial is up and counted: the exit dialog waits until it closes
        assertTrue(activity.adSessionManager.isSessionShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After another second, the exit dialog is up.
        dialog(app.getString(R.string.exit));

        // within the cap: the exit dialog at once
        ShadowDialog.reset();
        activity.onBackPressed();
        // Confirming exit finishes the activity.
        dialog(app.getString(R.string.exit)).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());

        // control on back: the floating control instead
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("minimize_on_record", true).commit();
        MainActivity second = launch();
        second.onBackPressed();
        // Back now starts ControlService and finishes the activity, with no exit dialog.
        assertEquals(ControlService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }
}

/*
 * Exercises the video list tab of the main screen against a real folder of small files, under
 * Robolectric. setUp points the settings at a Recordings folder on external storage. It writes
 * three MP4 files with distinct modification times plus one text file, launches the main screen
 * through MainActivityTest.launch, and switches the pager to the list tab. The list loads off the
 * main thread, so titles polls the adapter until the expected count appears, then lays the grid
 * out and reads the row titles. row, popup and confirm act on those laid-out rows, on their
 * overflow menus and on the dialogs that follow.
 */
package com.jalrito.screenrecorder;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.screenrecorder.view.RecyclerViewHideFolderVideoAdapter;
import com.jalrito.utilscommon.ServiceActions;
import com.jalrito.utilscommon.prefs.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video list tab: the save folder's MP4s newest first, and what can be done with them. */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    private Application app;
    private File folder;
    private MainActivity activity;
    /**
     * The grid of the list tab; it is looked up again whenever the activity is replaced.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // FileProvider keeps each authority's roots in a static cache: drop the previous test's folders.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        folder = new File(Environment.getExternalStorageDirectory(), "Recordings");
        folder.mkdirs();
        // The list reads its folder from SettingsStore, so this folder must be set before launch.
        new SettingsStore(app).setVideoFolder(folder.getAbsolutePath());
        // Modification times fix the order: new, then middle, then old. notes.txt is newest but is
        // never listed, and middle.MP4 shows that the extension match ignores case.
        video("old.mp4", 1_000_000L);
        video("new.mp4", 3_000_000L);
        video("middle.MP4", 2_000_000L);
        video("notes.txt", 4_000_000L);
        activity = MainActivityTest.launch();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.recycler);
    }

    private File video(String name, long modified) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Eight bytes: a box size of 8 followed by the ftyp type. The listed size is therefore
            // 8 bytes.
            out.write(new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        }
        // The values are milliseconds since the epoch; only their order matters here.
        file.setLastModified(modified);
        return file;
    }

    /** Waits for the background load, then lays the grid out. Returns the shown titles in order. */
    private List<String> titles(int expected) throws InterruptedException {
        // Polls up to 500 times at 10 ms intervals, about five seconds. The looper is drained each
        // round so the background result can be delivered. If the count never matches, the loop
        // falls through and the title check that follows fails.
        for (int i = 0; i < 500 && adapter().getVideos().size() != expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 1080x4000 measure gives the few rows used here enough room, so each is bound
        // and laid out as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.text);
            // Children without R.id.text add no title.
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private RecyclerViewHideFolderVideoAdapter adapter() {
        // Picks the list fragment out of the activity's fragments and reads its private adapter
        // field by reflection.
        VideoListFragment fragment = (VideoListFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VideoListFragment).findFirst().get();
        return ReflectionHelpers.getField(fragment, "adapter");
    }

    private View row(String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text);
            if (text != null && text.getText().toString().equals(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /** Clicks an item of the popup menu that the row's more button opened. */
    private void popup(String title, int item) {
        row(title).findViewById(R.id.more_vert).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is added to the window manager as a window of its own. The last view added is
        // taken as the popup and searched for its ListView.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        ListView menu = findList(views.get(views.size() - 1));
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == item) {
                // Clicking by position delivers the selection of the menu item with the matching
                // id.
                menu.performItemClick(null, i, items.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item");
    }

    /**
     * Depth-first search that returns the first ListView found, or null if the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheFolderNewestFirstAndRefreshes() throws Exception {
        assertEquals(List.of("new.mp4", "middle.MP4", "old.mp4"), titles(3));
        // The size shown is the 8-byte header, formatted the way the platform formats file sizes.
        assertEquals(android.text.format.Formatter.formatFileSize(app, 8),
                ((TextView) row("new.mp4").findViewById(R.id.text_size)).getText().toString());

        // play (the storage request asked at launch went first)
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
        row("new.mp4").performClick();
        // an interstitial may come first; the player opens when it closes
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The player is started for a result, so it is read from the for-result queue.
        Intent play = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());

        // pull to refresh
        video("pulled.mp4", 5_000_000L);
        // The refresh layout's private listener is called directly, doing what a pull gesture
        // would.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(activity.findViewById(R.id.refresh), "mListener");
        pull.onRefresh();
        assertEquals("pulled.mp4", titles(4).get(0));

        // a finished recording refreshes the list
        video("recorded.mp4", 6_000_000L);
        // A service status broadcast with STATUS_FINISHED makes the list reload.
        app.sendBroadcast(new Intent(ServiceActions.actionStatusService).putExtra(ServiceActions.statusExtra, "STATUS_FINISHED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("recorded.mp4", titles(5).get(0));
    }

    @Test
    public void aFinishedRecordingRefreshesTheListShownAfterTheScreenIsRecreated() throws Exception {
        // Builds a second main activity and recreates it. The broadcast must then reach the list
        // owned by the new instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.recycler);
        titles(3);
        video("recorded.mp4", 6_000_000L);
        app.sendBroadcast(new Intent(ServiceActions.actionStatusService).putExtra(ServiceActions.statusExtra, "STATUS_FINISHED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("recorded.mp4", titles(4).get(0));
    }

    @Test
    public void renameDeleteShareAndEditARecording() throws Exception {
        titles(3);
        popup("middle.MP4", R.id.action_rename_folder);
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The rename dialog opens with the current name filled in.
        assertEquals("middle.MP4", rename.getInputEditText().getText().toString());
        rename.getInputEditText().setText("renamed.mp4");
        confirm();
        assertTrue(new File(folder, "renamed.mp4").exists());
        // Renaming keeps the file's modification time, so the renamed file stays between new and
        // old.
        assertEquals(List.of("new.mp4", "renamed.mp4", "old.mp4"), titles(3));

        popup("old.mp4", R.id.action_delete_folder);
        confirm();
        assertFalse(new File(folder, "old.mp4").exists());
        assertEquals(List.of("new.mp4", "renamed.mp4"), titles(2));

        // Share opens the result screen for the file rather than a share sheet.
        popup("new.mp4", R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowVideoEdited.class.getName(), share.getComponent().getClassName());
        assertEquals(new File(folder, "new.mp4").getAbsolutePath(), share.getStringExtra("VIDEO_PATH"));

        // Edit opens the trim editor on the file's absolute path.
        popup("renamed.mp4", R.id.action_edit_video);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(new File(folder, "renamed.mp4").getAbsolutePath(), edit.getStringExtra("VIDEO_PATH"));
    }

    @Test
    public void selectSeveralAndDeleteThem() throws Exception {
        titles(3);
        // A long press starts the selection with new.mp4, and a plain click then adds old.mp4.
        row("new.mp4").performLongClick();
        row("old.mp4").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tracker and its action mode are private, so both are reached by reflection.
        Object tracker = ReflectionHelpers.getField(adapter(), "selectionTracker");
        ActionMode mode = ReflectionHelpers.callInstanceMethod(tracker, "getActionMode");
        // The title reads the selected count over the total count: 2 of 3.
        assertEquals("2/3 " + app.getString(R.string.selected), mode.getTitle().toString());

        // Deleting from the action mode asks for confirmation first. Only after confirming are
        // both selected files removed, and middle.MP4 is left in place.
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        confirm();
        assertFalse(new File(folder, "new.mp4").exists());
        assertFalse(new File(folder, "old.mp4").exists());
        assertTrue(new File(folder, "middle.MP4").exists());
        assertEquals(List.of("middle.MP4"), titles(1));
    }
}

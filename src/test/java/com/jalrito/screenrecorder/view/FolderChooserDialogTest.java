/*
 * Drives FolderChooserDialog inside a Robolectric activity that implements the dialog's selection
 * callback, reading and clicking the list rows by their fileName text. host creates the activity
 * with read permission, and open builds and shows the dialog and returns the latest one. rows and
 * clickRow lay out the list first, because RecyclerView creates child views only during layout.
 * One test walks a temporary folder tree down, up and to a choice; the other opens the storage
 * list and checks its labels and that it cannot be confirmed.
 */
package com.jalrito.screenrecorder.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.storage.StorageAccessHelper;
import com.jalrito.screenrecorder.storage.StorageUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderChooserDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Records every folder the dialog hands back, so a test can assert both which folder arrived
     * and that it arrived once.
     */
    public static class Host extends AppCompatActivity implements FolderChooserDialog.FileSelectionListener {
        final List<File> chosen = new ArrayList<>();

        @Override
        public void onFolderSelected(File folder) {
            chosen.add(folder);
        }
    }

    private static Host host() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The grant happens before open is called in each test, so the dialog is built with read
        // access to external storage.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return host;
    }

    private static MaterialDialog open(Host host, String initialPath) {
        new FolderChooserDialog.FolderPickerDialogBuilder(host, new StorageAccessHelper(host))
                .setInitialPath(initialPath).show();
        // Idling the main looper runs whatever the builder posted before the latest dialog is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static RecyclerView list(MaterialDialog dialog) {
        RecyclerView list = dialog.getRecyclerView();
        list.measure(0, 0);
        // A fixed 480 by 2000 layout gives the list room to create a child view for each expected
        // row. Rows outside that height would not appear as children.
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The names shown in the rows. */
    private static List<String> rows(MaterialDialog dialog) {
        RecyclerView list = list(dialog);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileName)).getText().toString());
        }
        return names;
    }

    private static void clickRow(MaterialDialog dialog, String name) {
        RecyclerView list = list(dialog);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.fileName)).getText().toString().equals(name)) {
                list.getChildAt(i).performClick();
                // Idling after the click lets the list rebind to the new folder before the rows
                // are read again.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The message includes the visible rows, so a failure shows what the dialog offered
        // instead.
        throw new AssertionError(name + " not in " + rows(dialog));
    }

    @Test
    public void opensSubfoldersGoesUpAndHandsOnTheChosenFolder() throws Exception {
        File root = tmp.getRoot();
        File movies = tmp.newFolder("Movies");
        tmp.newFolder("Movies", "Clips");
        tmp.newFolder("Books");
        // The hidden folder and the plain file must not be listed. Books coming before Movies in
        // the expected rows shows they are ordered by name, not by creation.
        tmp.newFolder(".thumbnails");
        tmp.newFile("notes.txt");
        Host host = host();

        MaterialDialog dialog = open(host, root.getPath());
        assertEquals(List.of("Up", "Books", "Movies"), rows(dialog));

        clickRow(dialog, "Movies");
        assertEquals(List.of("Up", "Clips"), rows(dialog));
        // The title shows the full path of the current folder.
        assertEquals(movies.getPath(), dialog.getTitleView().getText().toString());

        clickRow(dialog, "Up");
        assertEquals(List.of("Up", "Books", "Movies"), rows(dialog));

        // Entering Movies again before pressing the positive button makes it the current folder,
        // which the listener must receive exactly once.
        clickRow(dialog, "Movies");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(List.of(movies), host.chosen);
    }

    @Test
    public void storageListLabelsStoragesAndOffersNoChoice() {
        String internal = Environment.getExternalStorageDirectory().getPath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The emulated external storage directory is marked mounted and given StatFs stats before
        // refreshStorages runs, and the refresh runs before the dialog opens.
        ShadowStatFs.registerStats(internal, 1000, 500, 500);
        Host host = host();
        StorageUtils.refreshStorages(host);

        // With "init" as the initial path, the dialog is expected to show the storage list that
        // the following asserts read.
        MaterialDialog dialog = open(host, "init");
        List<String> rows = rows(dialog);
        assertEquals(host.getString(R.string.internal_storage), rows.get(0));
        assertEquals(host.getString(R.string.file_system_root), rows.get(rows.size() - 1));
        // The positive button is disabled in the storage list, so no storage can be confirmed from
        // there.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
    }
}

/*
 * Tests two parts of StorageUtils: the text StorageInfo.getLabel gives for internal, removable and
 * unwritable storages, and scanStorages listing two card roots that Robolectric's StatFs shadow
 * reports with different sizes. The second test supplies the storage roots through a
 * ContextWrapper that overrides getExternalFilesDirs, so no device storage is involved.
 */
package com.jalrito.screenrecorder.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void onlyStoragesThatCannotBeWrittenAreMarkedReadOnly() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the case whose third constructor argument is false expects the read-only suffix, so
        // that argument alone decides the suffix in these three cases.
        assertEquals("Internal storage", new StorageUtils.StorageInfo("/storage/emulated/0", true, true, -1, 1).getLabel(context));
        assertEquals("SD card", new StorageUtils.StorageInfo("/storage/card", false, true, 1, 1).getLabel(context));
        assertEquals("SD card 2 (read only)", new StorageUtils.StorageInfo("/storage/card2", false, false, 3, 1).getLabel(context));
    }

    @Test
    public void twoCardsOfDifferentSizesAreBothListed() throws Exception {
        // Canonical files are used both to register StatFs stats and to build the expected paths,
        // so the stats and the compared strings refer to the same form of each path.
        File one = tmp.newFolder("card1").getCanonicalFile(), two = tmp.newFolder("card2").getCanonicalFile();
        ShadowStatFs.registerStats(one, 1000, 500, 500);
        // The two cards get different total block counts, 1000 and 2000. Both must still be
        // listed, in the order the context returns them.
        ShadowStatFs.registerStats(two, 2000, 500, 500);
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                // Each returned directory lies four levels below its card root. The assert expects
                // the card roots, not these directories, in the scan result.
                return new File[]{new File(one, "Android/data/app/files"), new File(two, "Android/data/app/files")};
            }
        };

        List<String> paths = new ArrayList<>();
        for (StorageUtils.StorageInfo storage : StorageUtils.scanStorages(context)) {
            paths.add(storage.path);
        }
        assertEquals(Arrays.asList(one.getPath(), two.getPath()), paths);
    }
}

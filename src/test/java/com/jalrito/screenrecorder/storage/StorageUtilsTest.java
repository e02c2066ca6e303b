package com.jalrito.screenrecorder.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    @Test
    public void onlyStoragesThatCannotBeWrittenAreMarkedReadOnly() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Internal storage", new StorageUtils.StorageInfo("/storage/emulated/0", true, true, -1, 1).getLabel(context));
        assertEquals("SD card", new StorageUtils.StorageInfo("/storage/card", false, true, 1, 1).getLabel(context));
        assertEquals("SD card 2 (read only)", new StorageUtils.StorageInfo("/storage/card2", false, false, 3, 1).getLabel(context));
    }
}

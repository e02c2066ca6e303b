/*
 * Checks, on Robolectric's application context and a JUnit temporary folder, that
 * FileUtils.renameFile moves a recording's bytes to a new name and that FileUtils.deleteFile then
 * removes the renamed file. It also checks that renaming a file that was never created returns
 * false and creates nothing at the target. Each test builds its own files, so the tests share no
 * state.
 */
package com.jalrito.screenrecorder.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordingIsRenamedThenDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File video = tmp.newFile("VScreen.mp4");
        // Three known bytes let the rename be checked as a move of content, not merely as a file
        // appearing under the new name.
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        File renamed = new File(tmp.getRoot(), "Holiday.mp4");

        assertTrue(FileUtils.renameFile(video.getPath(), renamed.getPath(), context));
        assertFalse(video.exists());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(renamed.toPath()));

        assertTrue(FileUtils.deleteFile(renamed.getPath(), context));
        assertFalse(renamed.exists());
    }

    @Test
    public void missingRecordingIsNotRenamed() {
        Context context = RuntimeEnvironment.getApplication();
        File target = new File(tmp.getRoot(), "Holiday.mp4");
        // The source path is never created, so renameFile must report false, and the next assert
        // checks that no file appears at the target.
        assertFalse(FileUtils.renameFile(new File(tmp.getRoot(), "gone.mp4").getPath(), target.getPath(), context));
        assertFalse(target.exists());
    }
}

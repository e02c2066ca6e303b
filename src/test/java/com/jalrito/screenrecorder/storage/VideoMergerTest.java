package com.jalrito.screenrecorder.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;
import com.jalrito.screenrecorder.serviceApi.SaveFileTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class VideoMergerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An MP4 with one timed-text track of one-second samples. */
    private static File writeMp4(File file, String... lines) throws IOException {
        TextTrackImpl track = new TextTrackImpl();
        for (int i = 0; i < lines.length; i++) {
            track.getSubs().add(new TextTrackImpl.Line(i * 1000L, (i + 1) * 1000L, lines[i]));
        }
        Movie movie = new Movie();
        movie.addTrack(track);
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return file;
    }

    private static Track onlyTrack(File file) throws IOException {
        Movie movie = MovieCreator.build(new FileDataSourceImpl(file));
        assertEquals(1, movie.getTracks().size());
        return movie.getTracks().get(0);
    }

    @Test
    public void secondSegmentIsAppendedToTheFirst() throws Exception {
        File target = writeMp4(tmp.newFile("VScreen.mp4"), "a", "b");
        File segment = writeMp4(tmp.newFile("VScreen1.mp4"), "c", "d", "e");

        new SaveFileTask(RuntimeEnvironment.getApplication(), target.getPath(), segment.getPath()).run();

        Track merged = onlyTrack(target);
        assertEquals(5, merged.getSamples().size());
        long duration = 0;
        for (long d : merged.getSampleDurations()) {
            duration += d;
        }
        assertEquals(5000, duration * 1000 / merged.getTrackMetaData().getTimescale());
        assertFalse(segment.exists());
        assertFalse(new File(target.getPath() + ".tmp").exists());
    }

    @Test
    public void missingTargetTakesTheSegment() throws Exception {
        File target = new File(tmp.getRoot(), "VScreen.mp4");
        File segment = writeMp4(tmp.newFile("VScreen1.mp4"), "a", "b", "c");

        assertTrue(VideoMerger.appendVideos(RuntimeEnvironment.getApplication(), target.getPath(), segment.getPath()).isSuccess());

        assertTrue(target.exists());
        assertFalse(segment.exists());
        assertEquals(3, onlyTrack(target).getSamples().size());
    }
}

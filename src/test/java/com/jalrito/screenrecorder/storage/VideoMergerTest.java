/*
 * Tests appending one MP4 segment to a target MP4, both through SaveFileTask.run and directly
 * through VideoMerger.appendVideos. The inputs are small files built with mp4parser whose main
 * track is a timed-text track of one-second samples. After each merge the target is read back with
 * MovieCreator, its track count, sample count or total duration is checked, and the segment file
 * is expected to be gone. The writeMp4 helpers build inputs and onlyTrack reads results; the tests
 * share only the temporary folder rule.
 */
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

    /** An MP4 with one timed-text track of one-second samples, and any further tracks given. */
    private static File writeMp4(File file, String... lines) throws IOException {
        // An empty extra-track array gives a movie with the text track alone.
        return writeMp4(file, new Track[0], lines);
    }

    private static File writeMp4(File file, Track[] more, String... lines) throws IOException {
        TextTrackImpl track = new TextTrackImpl();
        for (int i = 0; i < lines.length; i++) {
            // Line i runs from i to i+1 seconds with no gaps. Three lines therefore span 0 to 3000
            // ms as three samples, which the sample-count asserts rely on.
            track.getSubs().add(new TextTrackImpl.Line(i * 1000L, (i + 1) * 1000L, lines[i]));
        }
        Movie movie = new Movie();
        // The text track is added before any extra track, and the third test's get(0) assert
        // relies on it being the first track read back.
        movie.addTrack(track);
        for (Track t : more) {
            movie.addTrack(t);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // try-with-resources closes the stream, so the file is fully written before any test
            // reads or merges it.
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return file;
    }

    private static Track onlyTrack(File file) throws IOException {
        Movie movie = MovieCreator.build(new FileDataSourceImpl(file));
        // Fails the test if the merge added or dropped a track.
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
        // Summed durations are in timescale units. Multiplying by 1000 before dividing gives
        // milliseconds without cutting off a fraction early. For example, at a timescale of 1000,
        // five samples of 1000 units give 5000.
        assertEquals(5000, duration * 1000 / merged.getTrackMetaData().getTimescale());
        assertFalse(segment.exists());
        // No file named as the target plus .tmp may remain once the task has finished.
        assertFalse(new File(target.getPath() + ".tmp").exists());
    }

    @Test
    public void missingOrEmptyTargetTakesTheSegment() throws Exception {
        // The first target is never created and the second is created empty, so both kinds of
        // contentless target go through the same steps.
        for (File target : new File[]{new File(tmp.getRoot(), "VScreen.mp4"), tmp.newFile("Empty.mp4")}) {
            // The segment is written afresh on each pass because the previous merge is expected to
            // have deleted it.
            File segment = writeMp4(new File(tmp.getRoot(), "VScreen1.mp4"), "a", "b", "c");

            assertTrue(VideoMerger.appendVideos(RuntimeEnvironment.getApplication(), target.getPath(), segment.getPath()).isSuccess());

            assertTrue(target.exists());
            assertFalse(segment.exists());
            assertEquals(3, onlyTrack(target).getSamples().size());
        }
    }

    @Test
    public void segmentWithoutTheTargetsSecondTrackIsAppendedAndThatTrackKept() throws Exception {
        TextTrackImpl sound = new TextTrackImpl();
        // The second track holds one two-second line and has no counterpart in the segment.
        sound.getSubs().add(new TextTrackImpl.Line(0, 2000, "sound"));
        File target = writeMp4(tmp.newFile("VScreen.mp4"), new Track[]{sound}, "a", "b");
        File segment = writeMp4(tmp.newFile("VScreen1.mp4"), "c");

        assertTrue(VideoMerger.appendVideos(RuntimeEnvironment.getApplication(), target.getPath(), segment.getPath()).isSuccess());

        Movie merged = MovieCreator.build(new FileDataSourceImpl(target));
        assertEquals(2, merged.getTracks().size());
        // Both tracks must survive, and track 0 gains the segment's single sample: 2 + 1 = 3.
        assertEquals(3, merged.getTracks().get(0).getSamples().size());
        assertFalse(segment.exists());
    }
}

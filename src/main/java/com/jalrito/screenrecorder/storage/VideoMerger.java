package com.jalrito.screenrecorder.storage;

import android.content.Context;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.model.Result;
import com.jalrito.utilscommon.log.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.util.List;

/**
 * This class contains method that merge video
 */
public class VideoMerger {

    /**
     * Merge two mp4 video.
     *
     * @param targetPath   target video
     * @param srcPath      source video
     * @return              a Result object contain result code and result error message if exception happen
     */
    public static Result appendVideos(Context context, String targetPath, String srcPath) {
        // The temp file sits next to the target, e.g. "/x/rec.mp4" becomes "/x/rec.mp4.tmp". The
        // finally block deletes it on every exit path, including success.
        String tmpPath = getTempPath(targetPath);
        File videoSrc, videoTarget, tmpFile;
        try {
            videoTarget = new File(targetPath);
            videoSrc = new File(srcPath);
            // A zero-length target counts as missing, so the source becomes the target instead of
            // being merged.
            if (!videoTarget.exists() || videoTarget.length() <= 0) {
                // a missing or empty target simply takes the place of the source video
                if (videoTarget.exists() || videoTarget.createNewFile()) {
                    moveFile(srcPath, targetPath);
                    videoSrc.delete();

                    DebugLog.verbose("com.jalrito.screenrecorder", "add video Success" + targetPath + "\n" + srcPath);
                    return new Result("");

                }
            } else {


                // The merge writes to the temp file first, so the target is replaced only after a
                // complete output has been built.
                mergeMp4Files(targetPath, srcPath, tmpPath);
                moveFile(tmpPath, targetPath);
                videoSrc.delete();

                DebugLog.verbose("com.jalrito.screenrecorder", "add video Success" + targetPath + "\n"
                        + srcPath);
                return new Result("");


            }


        } catch (IOException ioe) {
            // Every IOException is reported with the no-space message and STATE_LOADING. Any other
            // exception gets STATE_ERROR.
            DebugLog.error("com.jalrito.screenrecorder", "ERROR append video" + ioe.getMessage());
            String errorMsg = context.getString(R.string.no_space_left_on_device);
            return new Result(errorMsg, Result.STATE_LOADING);
        } catch (Exception e) {
            DebugLog.error("com.jalrito.screenrecorder", "Append two mp4 files exception" + MediaUtils.stackTraceToString(e));
            String errorMsg = context.getString(R.string.unknown);
            return new Result(errorMsg, Result.STATE_ERROR);
        } finally {
            tmpFile = new File(tmpPath);
            tmpFile.delete();
        }
        // Reached only when the target was missing and createNewFile returned false, e.g. when
        // its folder cannot be written.
        String errorMsg = context.getString(R.string.unknown);
        return new Result(errorMsg, Result.STATE_ERROR);
    }

    /**
     * Merge two mp4 track to one
     *
     * @param targetPath                target mp4 file
     * @param clipPath                  clip mp4 file
     * @param output                    output
     * @throws Exception
     */
    public static void mergeMp4Files(String targetPath, String clipPath, String output) throws Exception {
        // AppendTrack(target, clip) keeps the target's samples first, so the clip plays after the
        // existing video.
        Movie clipMovie = MovieCreator.build(new FileDataSourceImpl(clipPath));
        Movie targetMovie = MovieCreator.build(new FileDataSourceImpl(targetPath));
        Movie resultMovie = new Movie();
        List<Track> clipTracks = clipMovie.getTracks();
        List<Track> targetTracks = targetMovie.getTracks();

        // Tracks are paired by index, so both files must list their tracks in the same order, e.g.
        // video at 0 and audio at 1.
        for (int i = 0; i < clipTracks.size() && i < targetTracks.size(); i++) {
            DebugLog.verbose("com.jalrito.screenrecorder", i + "targetTracks.get(i).getName()" + targetTracks.get(i).getName());
            DebugLog.verbose("com.jalrito.screenrecorder", i + "targetTracks.get(i).getDuration()" + targetTracks.get(i).getDuration());
            DebugLog.verbose("com.jalrito.screenrecorder", i + "targetTracks.get(i).getHandler()" + targetTracks.get(i).getHandler());
            resultMovie.addTrack(new AppendTrack(targetTracks.get(i), clipTracks.get(i)));
        }
        // Tracks only the target has, e.g. its audio when the clip has none, are kept as they are.
        // Tracks only the clip has would start at the target's beginning, so they are left out.
        for (int i = clipTracks.size(); i < targetTracks.size(); i++) {
            resultMovie.addTrack(targetTracks.get(i));
        }
        Container out = new DefaultMp4Builder().build(resultMovie);
        FileOutputStream fos = new FileOutputStream(new File(String.format(output)));
        try {
            out.writeContainer(Channels.newChannel(fos));
        } finally {
            fos.close();
        }

    }

    private static void copyStream(FileInputStream in, FileOutputStream out)
            throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 at end of stream, and any non-positive count ends the copy.
        while ((read = in.read(buffer)) > 0)
            out.write(buffer, 0, read);
    }

    /**
     * try to move file to some location
     *
     * @param src
     * @param dist
     * @throws Exception
     */
    private static void moveFile(String src, String dist) throws Exception {
        File source = new File(src);
        File target = new File(dist);
        // The destination is removed first because File.renameTo onto an existing file behaves
        // differently across platforms.
        if (target.exists()) {
            target.delete();
        }
        if (source.exists()) {
            // renameTo fails across file systems or mount points, hence the copy fallback below.
            if (source.renameTo(target)) {

                DebugLog.verbose("com.jalrito.screenrecorder", "moveIn video success : \n" + source.getAbsolutePath() + " \n"
                        + "To" + " : " + target.getAbsolutePath());

            } else {
                // renaming failed, so copy the content instead
                // The copy leaves the source file in place, and the callers delete it afterwards.
                try (FileInputStream inStream = new FileInputStream(src);
                     FileOutputStream outStream = new FileOutputStream(dist)) {
                    copyStream(inStream, outStream);
                }
            }

        }

    }

    /**
     * Get path for merge video
     *
     * @param path video file path
     * @return temp video file path
     */
    private static String getTempPath(String path) {
        return path + ".tmp";
    }
}

package com.jalrito.screenrecorder.serviceApi;

import android.content.Context;

import com.jalrito.screenrecorder.storage.VideoMerger;
import com.jalrito.utilscommon.log.DebugLog;

/**
 * Merges the videos of the given folder into fileName on whatever thread runs it. It logs the
 * thread name and the elapsed milliseconds.
 */
public class SaveFileTask implements Runnable {

    private final String folder;
    private final String fileName;
    private final Context context;

    public SaveFileTask(Context context, String folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
        this.context = context;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        DebugLog.verbose("com.jalrito.screenrecorder",Thread.currentThread().getName()
                + " start: " + folder + " - " + fileName);
        VideoMerger.appendVideos(context, folder, fileName);
        DebugLog.verbose("com.jalrito.screenrecorder",Thread.currentThread().getName() + " end:" + (System.currentTimeMillis() - startTime));
    }
}

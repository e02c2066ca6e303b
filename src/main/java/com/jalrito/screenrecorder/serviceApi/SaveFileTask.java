package com.jalrito.screenrecorder.serviceApi;

import android.content.Context;

import com.jalrito.screenrecorder.storage.VideoMerger;
import com.jalrito.utilscommon.log.DebugLog;

/**
 * Appends the video at sourcePath to the one at targetPath on whatever thread runs it. It logs
 * the thread name and the elapsed milliseconds.
 */
public class SaveFileTask implements Runnable {

    private final String targetPath;
    private final String sourcePath;
    private final Context context;

    public SaveFileTask(Context context, String targetPath, String sourcePath) {
        this.targetPath = targetPath;
        this.sourcePath = sourcePath;
        this.context = context;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        DebugLog.verbose("com.jalrito.screenrecorder",Thread.currentThread().getName()
                + " start: " + targetPath + " - " + sourcePath);
        VideoMerger.appendVideos(context, targetPath, sourcePath);
        DebugLog.verbose("com.jalrito.screenrecorder",Thread.currentThread().getName() + " end:" + (System.currentTimeMillis() - startTime));
    }
}

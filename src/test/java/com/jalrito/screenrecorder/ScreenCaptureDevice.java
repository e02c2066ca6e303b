package com.jalrito.screenrecorder;

import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.channels.Channels;

/**
 * The device's part that Robolectric lacks: the screen-capture grant the system hands back to the
 * app, and a MediaRecorder that leaves bytes in its output file when it stops.
 */
public final class ScreenCaptureDevice {
    private ScreenCaptureDevice() {
    }

    /** The result data of the system's screen-capture dialog, carrying a projection token. */
    public static Intent grant() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return token;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "getTaskId": return -1;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "projection";
                        default:
                            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** A recorder whose stop writes what it recorded, a one-second MP4, to the output file. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /** When set, prepare fails as on a device that cannot record with these settings. */
        public static boolean broken;

        @Override
        @Implementation
        protected void prepare() {
            if (broken) {
                throw new IllegalStateException("prepare failed");
            }
            super.prepare();
        }

        @Override
        @Implementation
        protected void stop() {
            super.stop();
            writeSecond(getOutputPath());
        }
    }

    static void writeSecond(String path) {
        TextTrackImpl frames = new TextTrackImpl();
        frames.getSubs().add(new TextTrackImpl.Line(0, 1000, "frame"));
        Movie movie = new Movie();
        movie.addTrack(frames);
        try (FileOutputStream out = new FileOutputStream(path)) {
            new DefaultMp4Builder().build(movie).writeContainer(Channels.newChannel(out));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

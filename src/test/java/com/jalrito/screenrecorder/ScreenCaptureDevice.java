package com.jalrito.screenrecorder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.jalrito.screenrecorder.serviceApi.MainService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.channels.Channels;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part that Robolectric lacks: the screen-capture grant the system hands back to the
 * app, and a MediaRecorder that leaves bytes in its output file when it stops. Also the recording
 * MainService started with that grant, its overlay windows and a shake of the device.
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

    /** Starts MainService with the capture the system granted, on a device with an accelerometer. */
    static ServiceController<MainService> record(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        // MediaRecorder mode: the device's recorder writes the file
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("recording_mode", "1").commit();
        Intent start = new Intent(app, MainService.class)
                .putExtra(Intent.EXTRA_INTENT, grant())
                .putExtra("RESULT_CODE", Activity.RESULT_OK);
        ServiceController<MainService> service = Robolectric.buildService(MainService.class, start).create();
        shadowOf((SensorManager) service.get().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The overlay window holding a view with this id, or null. */
    static View window(int id) {
        ShadowWindowManagerImpl windows = Shadow.extract(ApplicationProvider.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews().stream().filter(v -> v.findViewById(id) != null).findFirst().orElse(null);
    }

    static void shake(Context context) throws InterruptedException {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float x : new float[]{0f, 40f}) {
            Thread.sleep(100); // the detector reads the wall clock
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0f, 0f}).build());
        }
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

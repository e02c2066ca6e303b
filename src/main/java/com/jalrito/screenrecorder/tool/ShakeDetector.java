/*
 * Detects shakes from the accelerometer and reports them to one listener. The constructor
 * registers for readings at the fastest rate. Each reading arriving at least 70 ms after the last
 * accepted one is compared with the previous values. When the scaled change per millisecond
 * reaches a threshold and a second has passed since the last report, onShake is called. unregister
 * stops the readings and register can start them again.
 */
package com.jalrito.screenrecorder.tool;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.jalrito.utilscommon.log.DebugLog;

public class ShakeDetector implements SensorEventListener {
  private OnShakeListener listener;
  private SensorManager sensorManager;
  private Sensor sensor;
  private final Context context ;

  private long lastUpdateTime;
  private float lastX, lastY, lastZ;
  private long lastShakeTime  =0;

  public ShakeDetector(Context context) {
   this.context = context;
    register();
  }

  public void setListener(OnShakeListener listener) {
    this.listener = listener;
  }

  public void register() {
    // The null check makes repeated register calls do nothing. unregister clears the manager, so a
    // later register acquires it and registers again.
    if (sensorManager == null) {
      sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      if(sensorManager!=null) {
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if(sensor!=null) {
          sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
      }
    }
  }

  public void unregister() {
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
      sensorManager = null;
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    long curUpdateTime = System.currentTimeMillis();
    long diffTime = (curUpdateTime - lastUpdateTime);
    if(diffTime<70) {
      // Ignore updates arriving less than 70 ms apart
      return;
    }

    // Before the first accepted reading the stored values are zero, so the first comparison is
    // against zero.
    lastUpdateTime = curUpdateTime;
    float values[] = event.values;
    float x = values[0], y = values[1], z = values[2];
    float diffX = lastX - x;
    float diffY = lastY - y;
    float diffZ = lastZ - z;
    lastX = x;
    lastY = y;
    lastZ = z;
    // The length of the change vector divided by the elapsed ms, times 10000. For example, a
    // change of length 8 over 80 ms gives 8 / 80 * 10000 = 1000, which reaches the threshold.
    double move = Math.sqrt(diffX*diffX +diffY*diffY+diffZ*diffZ)/diffTime *10000;
    if (move >= 1000) {
      DebugLog.verbose("com.jalrito.screenrecorder", "speed" + move);

      // Shakes within one second of the last report are ignored, so one long shake gives one
      // callback per second at most.
      if((curUpdateTime - lastShakeTime   )>=1000) {
        DebugLog.verbose("com.jalrito.screenrecorder", "(currentUpdateTime - shakeTimout )" + (curUpdateTime - lastShakeTime));
        // Call shake listener
        listener.onShake();
        lastShakeTime = curUpdateTime;
      }

    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  public interface OnShakeListener {
    public void onShake();
  }
}

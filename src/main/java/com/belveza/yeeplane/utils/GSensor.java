/*
 * Turns gravity sensor readings into two values from 0 to 255 for tilt control. initSensor must
 * run first. onResume registers the listener, falling back to the accelerometer when the gravity
 * sensor cannot be registered. Each event stores the raw axes and passes x and y to outXY, which
 * reports them to the subclass through onAcceleration and onOrientation. calibrate records the
 * current tilt as the zero point and sets the span used for scaling.
 */
package com.belveza.yeeplane.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public abstract class GSensor {
	private Sensor sensor;
	private SensorManager sensorManager;
	private boolean isOpen;
	private Context context;

	private int kx;
	private int ky;
	private float oy = 0;
	private float ox = 0;
	private float max;
	private float sensor_x;
	private float sensor_y;
	private float sensor_z;
	/**
	 * Full-scale span used by outXY; calibrate replaces it with either 9.8 or the measured z.
	 */
	private float sensor_max = 20;

	public void initSensor(Context context) {
		this.context = context;
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		max = sensor_max * 0.25f;
	}

	public boolean calibrate() {
		// Loops until an event delivers a non-zero z, so onResume must have registered the
		// listener first, or this never returns.
		while (sensor_z == 0) {

		}
		// Below 7.35 on z, calibration fails and the old offsets stay in place.
		if (sensor_z < 7.35f) {
			System.out.println("calibrate err");
			return false;
		}
		oy = sensor_y;
		ox = sensor_x;
		System.out.println("sensor_y=" + sensor_y + ",sensor_x=" + sensor_x);
		if (oy == 0) {
			sensor_max = 9.8f;
		} else {
			System.out.println("校准角度nei,sensor_max=" + sensor_max);
			sensor_max = sensor_z;
		}
		System.out.println("oy=" + oy + ",ox=" + ox + ",sensor_max="
				+ sensor_max);
		return true;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void onPause() {
		isOpen = false;
		sensorManager.unregisterListener(listener);
	}

	public void onResume() {
		isOpen = true;
		// registerListener returns false when the sensor can't be registered, for example when no
		// gravity sensor exists.
		boolean boo = sensorManager.registerListener(listener, sensor,
				SensorManager.SENSOR_DELAY_FASTEST);
		if (!boo) {
			// 没有重力传感器时改用加速度传感器
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(listener, sensor,
					SensorManager.SENSOR_DELAY_FASTEST);
		}
		Log.d("mGSensor", "registerListener=" + boo);
	}

	private SensorEventListener listener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		public void onSensorChanged(SensorEvent event) {
			sensor_x = event.values[0];
			sensor_y = event.values[1];
			sensor_z = event.values[2];
			outXY(event.values[0], event.values[1]);
		}
	};

	public abstract void onOrientation(int kx, int ky);

	public abstract void onAcceleration(float sensor_x, float sensor_y,
			float sensor_z);

	protected void outXY(float x, float y) {
		// z is always passed as 0 here; the stored sensor_z is not forwarded.
		onAcceleration(x, y, 0);
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Adding half the span maps the calibrated position to the middle. With span 9.8 and y
			// equal to oy, y becomes 4.9 and kx is round(127.5), which is 128. Tilting further by
			// 4.9 gives 0, and make clamps anything past that.
			y = y - oy + sensor_max / 2;
			x = x - ox + sensor_max / 2;
			kx = Math.round(255 - y * 255 / sensor_max);
			ky = Math.round(255 - x * 255 / sensor_max);
			kx = make(kx);
			ky = make(ky);
			this.onOrientation(kx, ky);
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏时x、y轴互换
			float newY = x - ox + sensor_max / 2;
			x = y - oy + sensor_max / 2;
			y = newY;
			kx = Math.round(255 - y * 255 / sensor_max);
			ky = Math.round(x * 255 / sensor_max);
			kx = make(kx);
			ky = make(ky);
			this.onOrientation(kx, ky);

		}
	}

	int make(int k) {
		if (k > 255) {
			return 255;
		} else if (k < 0) {
			return 0;
		}

		return k;
	}

	/**
	 * Does not unregister the listener; onPause does that.
	 */
	public void onDestory() {
		isOpen = false;
		sensorManager = null;
		sensor = null;
	}
}

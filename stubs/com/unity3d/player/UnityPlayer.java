/*
 * Stand-in for the Unity engine's player (not the engine): it keeps the current activity, records each
 * UnitySendMessage, feeds sensor and location readings through SensorLocationListener into the native*
 * hooks, and shows an empty view where the game would draw.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

	public static Activity currentActivity;

	/** Each message sent to the game, as "object.method(text)". */
	public static final List<String> messages = new ArrayList<String>();

	/** The last readings handed to the native* hooks, as the engine would take them. */
	public final List<String> readings = new ArrayList<String>();

	private final Bundle settings = new Bundle();
	private final SensorLocationListener sensors;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public UnityPlayer(ContextWrapper context) {
		super(context);
		if (context instanceof Activity) {
			currentActivity = (Activity) context;
		}
		sensors = new SensorLocationListener(context, this);
	}

	public static void UnitySendMessage(String obj, String method, String arg) {
		String message = obj + "." + method + "(" + arg + ")";
		synchronized (messages) {
			messages.add(message);
		}
		System.out.println("UnitySendMessage " + message);
	}

	public Bundle getSettings() {
		return settings;
	}

	public void init(int glesMode, boolean translucent) {
	}

	public View getView() {
		return this;
	}

	/** Registers the sensor and location listener as the engine does when the game resumes. */
	public void resume() {
		SensorManager manager = (SensorManager) getContext().getSystemService(ContextWrapper.SENSOR_SERVICE);
		int[] types = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY,
				Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD };
		for (int type : types) {
			Sensor sensor = manager.getDefaultSensor(type);
			if (sensor != null) {
				manager.registerListener(sensors, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
		sensors.resumeLocationUpdates();
	}

	public void pause() {
		((SensorManager) getContext().getSystemService(ContextWrapper.SENSOR_SERVICE)).unregisterListener(sensors);
		sensors.pauseLocationUpdates();
	}

	/** The game's Input.location.Start. */
	public void startLocation() {
		sensors.startLocationUpdates();
	}

	void queueEvent(Runnable runnable) {
		handler.post(runnable);
	}

	int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	private void reading(String name, Object... values) {
		StringBuilder text = new StringBuilder(name);
		for (Object value : values) {
			text.append(' ').append(value);
		}
		readings.add(text.toString());
	}

	void nativeSensor(float x, float y, float z, long time) { reading("accel", x, y, z); }

	void nativeGyro(float x, float y, float z, long time) { reading("gyro", x, y, z); }

	void nativeGravity(float x, float y, float z, long time) { reading("gravity", x, y, z); }

	void nativeLinearAcc(float x, float y, float z, long time) { reading("linearAcc", x, y, z); }

	void nativeAttitude(float x, float y, float z, float w, long time) { reading("attitude", x, y, z, w); }

	void nativeCompass(float x, float y, float z, float heading, float trueHeading, double time) {
		reading("compass", x, y, z, heading, trueHeading);
	}

	void nativeDeviceOrientation(int orientation) { reading("orientation", orientation); }

	void nativeSetLocationStatus(int status) { reading("locationStatus", status); }

	void nativeSetLocation(float latitude, float longitude, float altitude, float accuracy, double time) {
		reading("location", latitude, longitude, altitude, accuracy);
	}
}

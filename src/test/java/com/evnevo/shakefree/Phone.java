/*
 * Static helpers the tests share for the host phone: the app and its default preferences, injected
 * sensors, a faked list of running services, sensor events and main-looper time. addSensors must
 * run before a component looks up its sensors, and sense and shake reach only listeners already
 * registered. shake builds a gesture from three accelerometer readings separated by looper time.
 */
package com.evnevo.shakefree;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** What the tests set on the host phone and do with it. */
final class Phone {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/**
	 * A Boolean goes in with putBoolean; anything else is cast to String, so another type throws a
	 * ClassCastException. commit writes at once, so the value is readable as soon as this returns.
	 */
	static void set(String key, Object value) {
		SharedPreferences.Editor editor = prefs().edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, (String) value);
		editor.commit();
	}

	static SensorManager sensors() {
		return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Gives the phone an accelerometer and a light sensor. */
	static void addSensors() {
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
	}

	/** Lists the named services of this package as running. */
	static void running(String... services) {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		for (String name : services) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			// The process and class name match what MyFunctions.isServiceRunning compares: the
			// package name, and the package plus "." plus the given name.
			info.process = "com.evnevo.shakefree";
			info.service = new ComponentName(info.process, "com.evnevo.shakefree." + name);
			list.add(info);
		}
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
	}

	static void sense(int type, float value) {
		// The reading goes in the first axis with the others zero, and the event goes only to
		// listeners of the phone's default sensor of that type.
		Sensor sensor = sensors().getDefaultSensor(type);
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { value, 0, 0 }).build(),
				sensor);
	}

	static void later(long millis) {
		// Advances the clock and runs main-looper tasks due within the given time; zero runs only
		// what is due now.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Three accelerometer samples 200 ms apart; the last gives a force of 50 per unit of dx. */
	static void shake(float dx) {
		// A second of idle time first separates these samples from any earlier ones.
		later(1000);
		sense(Sensor.TYPE_ACCELEROMETER, 0);
		later(200);
		sense(Sensor.TYPE_ACCELEROMETER, dx);
		later(200);
		sense(Sensor.TYPE_ACCELEROMETER, 0);
	}

	/**
	 * The dx values for shake; at 50 per unit they give forces of 250, 500 and 1000.
	 */
	static final float LIGHT = 5, NORMAL = 10, HARD = 20;
}

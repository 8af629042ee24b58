/*
 * Provides a dialog preference that listens to the accelerometer only while its dialog is built
 * and open. Opening the dialog creates the view, and setSensors then registers a new
 * ShakeListener, which is handed this preference. The listener is unregistered on dismiss, on the
 * negative button and when the activity is destroyed. displaySensitivity retitles the open dialog
 * for three shake levels.
 */
package com.evnevo.shakefree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

public class TestDialogPreference extends DialogPreference {
	SensorManager sensorManager;
	ShakeListener shakeListener;
	Context context;
	AlertDialog.Builder builder;
	AlertDialog dialog;
	AttributeSet attributes;



	public TestDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context is kept so setSensors can reach the sensor service each time the dialog
		// opens.
		this.context = context;
		this.attributes = attrs;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		super.onDismiss(dialog);
		unregisterSensorListener();
	}

	private void setSensors() {
		// A fresh listener is made for each opening and replaces the field, so
		// unregisterSensorListener only removes the latest one.
		shakeListener = new ShakeListener(this);
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(shakeListener, sensor,
				SensorManager.SENSOR_DELAY_NORMAL);

	}

	private void unregisterSensorListener() {

		try {

			// Both checks are needed because dismiss or destroy can come before any dialog was
			// opened; any exception is swallowed.
			if (sensorManager != null) {

				if (shakeListener != null)
					sensorManager.unregisterListener(shakeListener);
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected View onCreateDialogView() {

		// Runs on every dialog opening, so registration happens once per open and is undone by the
		// dismiss or cancel paths.
		setSensors();

		return super.onCreateDialogView();
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		unregisterSensorListener();
		
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// Only the negative button unregisters here; other buttons rely on onDismiss.
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			try {
				unregisterSensorListener();
			} catch (Exception e) {

			}
		}
	}
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		dialog = builder.create();


		
	}
	
	
	/**
	 * Only the light, normal and hard levels change the title, and other values are ignored.
	 * getDialog() can be null when no dialog is showing, which is why each call is guarded.
	 */
	protected void displaySensitivity(int result) {
		switch (result) {
		case ShakeListener.SENSITIVITY_LIGHT:
			try {
				getDialog().setTitle(R.string.light_shake);
			
			}catch(Exception e){}
			break;

		case ShakeListener.SENSITIVITY_NORMAL:
			
			try {
				getDialog().setTitle(R.string.normal_shake);
			
			}catch(Exception e){}
			break;

		case ShakeListener.SENSITIVITY_HARD:
			
			try {
				getDialog().setTitle(R.string.hard_shake);
			
			}catch(Exception e){}
			break;

		}
		
	}
	

}

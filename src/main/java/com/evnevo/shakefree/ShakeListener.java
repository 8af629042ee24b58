/*
 * Turns sensor events into callbacks for whichever owner its constructor was given. Successive
 * x-axis accelerometer readings are rated into a shake strength of 1 to 3. When upsideDown is
 * positive, light readings at or below LIGHT_THRESHOLD are reported as the upside-down action, but
 * only after one bright reading has been seen. The last sample, counters and timestamps are per
 * instance, while shakeLevel is static and shared by every instance.
 */
package com.evnevo.shakefree;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

class ShakeListener implements SensorEventListener 
{

	/**
	 * This is the minimum gap in ms between processed accelerometer samples. Faster samples are
	 * dropped without touching any state.
	 */
	private static final int TIME_THRESHOLD = 100;
	/**
	 * If more than this many ms pass since the last processed sample, the shake counter restarts
	 * from zero.
	 */
	private static final int SHAKE_TIMEOUT = 500;
	/**
	 * This is the minimum ms between two reported shakes.
	 */
	private static final int SHAKE_DURATION = 900;
	private static final int SHAKE_COUNT = 3;
	
	
	public static final int SHAKE_KEY_CODE = 500;
	public static final int THRESHOLD_LIGHT = 150;
	public static final int THRESHOLD_NORMAL = 350;
	public static final int THRESHOLD_HARD = 750;
	public static final int THRESHOLD_VERY_HARD = 1200;

	public static final int SENSITIVITY_LIGHT = 1;
	public static final int SENSITIVITY_NORMAL = 2;
	public static final int SENSITIVITY_HARD = 3;
	
	public static final int UPSIDE_DOWN_KEY_CODE = 1500;
	
	/**
	 * This is static, so the last rated level is shared across all listeners.
	 */
	private static int shakeLevel = 3;
	
	private SensorManager mSensorMgr;
	/**
	 * Starting at -1, the first processed sample measures its change against -1.
	 */
	private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
	private long mLastTime;
	private long mLastForce;
	private long mLastShake;
	private long mLastLight;
	private int mShakeCount = 0;
	private SensorManager sensorMgr;
	IncomingWatcher incCall;
	ShakeListenerService service;
	TestDialogPreference testDialog;
	/**
	 * It stays -1 with the test-dialog constructor, so the "> 0" checks block the service and
	 * watcher callbacks there.
	 */
	int sensValThreshHold = -1;
	int upsideDown = -1;
	/**
	 * A value of -1 means no bright reading has been seen yet.
	 */
	float initialLightValue = -1;
	float LIGHT_THRESHOLD = 3;

	public ShakeListener(IncomingWatcher incc,int sensitivity,int upsDown)
	{
		incCall = incc;
		sensValThreshHold = sensitivity;
		upsideDown = upsDown;
	}

	public ShakeListener(ShakeListenerService s,int sensitivity)
	{
		service = s;
		sensValThreshHold = sensitivity;
	}

	public ShakeListener(TestDialogPreference testd){
		testDialog = testd;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	public void onSensorChanged(SensorEvent event) 
	{
		
		float[] values = event.values;
		float x = values[0];
        float y = values[1];
        float z = values[2];
    
	    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER || event.sensor.getType() == Sensor.TYPE_LIGHT)
	    {
	    	
		    if (upsideDown > 0 && event.sensor.getType() == Sensor.TYPE_LIGHT)
	    	{
		    	float lightValue = event.values[0];
	    	    Log.e("UPSIDE DOWN","enter: " + lightValue + " initial" + initialLightValue);
	    	    
		    	// The first reading of at least 3 becomes the baseline, so covering the sensor
		    	// counts only after it was once bright. A reading of exactly 3 both sets the
		    	// baseline and triggers the action in the same event.
		    	if (initialLightValue == -1 && lightValue >= LIGHT_THRESHOLD) {
		    		initialLightValue = lightValue;
		    	}
		    	
		    	// Once the baseline is set, every dark reading calls handleaction again, not just
		    	// the first one.
		    	if (lightValue <= LIGHT_THRESHOLD && initialLightValue > -1 && incCall != null)
		    	{
		    		incCall.handleaction(UPSIDE_DOWN_KEY_CODE);
		    	}
	    	}
	    	
		    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		    {
			    long now = System.currentTimeMillis();
			    if ((now - mLastForce) > SHAKE_TIMEOUT) {
			        mShakeCount = 0;
			    }
			    long duration = now - mLastTime;
			    // Samples within 100 ms are skipped and mLastTime is left unchanged, so the gap
			    // keeps growing until a later sample passes this check.
			    if ((now - mLastTime) > TIME_THRESHOLD) {
			    	// speed along the x axis, used to classify the shake strength
			    	int force = (int) (Math.abs(x - mLastX)/duration * 10000);
			    	// The pre-increment runs on every processed sample, even when the other tests
			    	// fail. A shake therefore needs the third sample in a row, each within 500 ms
			    	// of the last, at least 900 ms after the previous shake, with force of at
			    	// least 150.
			    	if (++mShakeCount >= SHAKE_COUNT && (now - mLastShake > SHAKE_DURATION) && force >= THRESHOLD_LIGHT)
			    	{
			    		// Since the condition above guarantees force of at least 150, one branch
			    		// always applies, so shakeLevel ends between 1 and 3.
			    		shakeLevel = 0;
			    		
			            if (force >= THRESHOLD_HARD) {
			            	shakeLevel = SENSITIVITY_HARD;
			            } else if (force >= THRESHOLD_NORMAL && force < THRESHOLD_HARD) {
			            	shakeLevel = SENSITIVITY_NORMAL;
			            } else if (force >= THRESHOLD_LIGHT && force < THRESHOLD_NORMAL) {
			            	shakeLevel = SENSITIVITY_LIGHT;
			            }
			    		
			    		mLastShake = now;
			            mShakeCount = 0;
			            
				    	// The owner fires only when the configured sensitivity equals the rated
				    	// level exactly, so a harder shake than the one chosen does not trigger
				    	// it.
				    	if (service != null && sensValThreshHold > 0 && sensValThreshHold == shakeLevel )service.handleStartCall();
						if (incCall != null && sensValThreshHold > 0 && sensValThreshHold == shakeLevel )incCall.handleaction(SHAKE_KEY_CODE);
						if (testDialog != null)	testDialog.displaySensitivity(shakeLevel);
			    	}
			        // These updates run for every processed sample, whether or not a shake was
			        // reported.
			        mLastForce = now;
			        mLastTime = now;
			        mLastX = x;
			        mLastY = y;
			        mLastZ = z;
		    	}
			    
		    }
	    }
	}
}

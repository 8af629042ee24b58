/*
 * Runs as a sticky started service that checks the keyguard every two seconds. It registers a
 * ShakeListener on the accelerometer while the device is unlocked and a call number is saved, and
 * unregisters it while locked. onCreate reads preferences, optionally goes foreground with an
 * ongoing notification, and starts the poll. When the listener reports a shake at the chosen
 * sensitivity, handleStartCall dials the saved number if the device is unlocked, the feature is
 * enabled and no call is active. onDestroy stops the poll and the listener.
 */
package com.evnevo.shakefree;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class ShakeListenerService extends Service{

	SensorManager sensorManager;
	ShakeListener accel;
	/**
	 * This is true only after registerListener succeeded. It prevents registering twice and gates
	 * unregistering.
	 */
	boolean registeredListener;
	String callNumber;
	SharedPreferences prefs;
	Context cnt;
	NotificationManager mNotification;
	static int myID = 12512312;
	/**
	 * Starting true makes handleStartCall refuse until the first poll finds the device unlocked.
	 */
	boolean keylocked = true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        cnt = getApplicationContext();
        // Setup runs once per instance here, since onStartCommand does no work. Repeated starts
        // therefore neither re-read preferences nor post a second poll.
        handleCommand();
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// We want this service to continue running until it is explicitly
    	// stopped, so return sticky.
    	return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        // Without this removal the poll would keep reposting itself against a destroyed service.
        keyguardPollHandler.removeCallbacks(keyguardPoll);
        unregisterShakeListener();
    }

	private void handleCommand()
	{
		//notifications for when service is running
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Boolean.valueOf gives true only for "true", ignoring case, so any other default string
		// means false.
		boolean showNotification = prefs.getBoolean(cnt.getString(R.string.pref_shake_call_service_notification_key), Boolean.valueOf(cnt.getString(R.string.pref_shake_call_service_notification_default)));

		if (showNotification){
		mNotification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.icon_notification,
				null,
				System.currentTimeMillis());
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        
		Intent notificationIntent = new Intent(cnt, ShakeToAnswerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,notificationIntent,0);
        notification.setLatestEventInfo(cnt, getString(R.string.app_name), null, contentIntent);
        startForeground(myID, notification); //to make sure the notification is shown as long as service is running
	}
        // This is posted outside the notification branch, so polling runs even without a
        // notification.
        keyguardPollHandler.post(keyguardPoll);
	}
    
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the service, which
     * is the main thread, so the poll runs there.
     */
    private Handler keyguardPollHandler = new Handler();
    // polls the keyguard state every 2 seconds and listens for shakes only while unlocked
    private Runnable keyguardPoll = new Runnable() {
        public void run() {	
            KeyguardManager kgMgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            boolean isLocked = kgMgr.inKeyguardRestrictedInputMode();
            keylocked = isLocked;
            if (!isLocked){
                registerAccel();
            }else{
    			unregisterShakeListener();
            }
            // The runnable reposts itself, so it repeats until removeCallbacks is called in
            // onDestroy.
            keyguardPollHandler.postDelayed(this, 2000);
        }
        };
    
    private void registerAccel(){
		//start sensor only if phone number was saved
		callNumber = prefs.getString(cnt.getString(R.string.pref_shake_call_number_key), "");
		// The number is re-read on each unlocked poll, so saving one later starts listening within
		// about two seconds. Clearing it does not unregister an active listener.
		if (!callNumber.equals("") && !registeredListener){
		// Sensitivity is read only when registering, so a change takes effect after the next lock
		// and unlock. A non-integer stored value makes Integer.valueOf throw
		// NumberFormatException.
		int shakeSensitivity = Integer.valueOf(prefs.getString(cnt.getString(R.string.pref_shake_sense_key), cnt.getString(R.string.pref_shake_sense_default)));
		accel = new ShakeListener(this,shakeSensitivity);
    	sensorManager = (SensorManager)cnt.getSystemService(SENSOR_SERVICE);
    	Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	// If registration fails, the flag stays false and the next unlocked poll tries again.
    	registeredListener = sensorManager.registerListener(accel,sensor,SensorManager.SENSOR_DELAY_NORMAL);
		}
    }

	//method called by ShakeListener
    public void handleStartCall(){
		//start call only if phone number was saved
		callNumber = prefs.getString(cnt.getString(R.string.pref_shake_call_number_key), "");
		boolean serviceEnabled = prefs.getBoolean(cnt.getString(R.string.pref_enabled_key), Boolean.valueOf(cnt.getString(R.string.pref_enabled_default)));
		
		// The number and enabled flag are read fresh at shake time, while keylocked reflects the
		// most recent poll.
		if (!callNumber.equals("") && !keylocked && serviceEnabled && !isCallActive())
		{	
		Uri uri = Uri.parse("tel:" + callNumber);	
		Intent myCallIntent = new Intent(Intent.ACTION_CALL,uri);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity
		// context.
		myCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		cnt.startActivity(myCallIntent);
		}
	}
	
    public boolean isCallActive()
    {
    	AudioManager manager = (AudioManager) cnt.getSystemService(Context.AUDIO_SERVICE);
    	// Any audio mode other than MODE_NORMAL, such as ringing or in-call, counts as an active
    	// call.
    	if (manager.getMode() == AudioManager.MODE_NORMAL)
    	{
    		return false;
    	}
    	else
    	{
    		return true;
    	}
    }

	private void unregisterShakeListener()
	{
		try{
			// The flag is cleared only after a successful unregister, and any exception is
			// swallowed, leaving the flag unchanged.
			if (sensorManager != null && registeredListener && accel != null)
			{
			sensorManager.unregisterListener(accel);
			registeredListener = false;
			}
		}catch(Exception e){
		}

	}

}

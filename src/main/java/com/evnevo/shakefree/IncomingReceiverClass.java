/*
 * Reacts to phone-state broadcasts by starting the IncomingWatcher service when a call rings, and
 * stopping it, if it is running, when the call goes off-hook or idle. At ring time it saves the
 * ringer and vibrate modes to shared preferences. On off-hook or idle it restores them if they
 * were changed, then writes -100 markers. A stored flag, set false on RINGING and true on OFFHOOK
 * or IDLE, tells the next broadcast whether to capture fresh modes or reuse the saved ones. State
 * between broadcasts lives in preferences, and the fields are refilled in each onReceive.
 */
package com.evnevo.shakefree;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.util.List;

public class IncomingReceiverClass extends BroadcastReceiver {
	private ITelephony telephonyService;
	Context cnt;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	TelephonyManager telMgr;
	public static final String PREFS_AUDIO = "prefsAudioValue";
	public static final String PREFS_VIBRATE = "prefsVibrateMode";
	public static final String PREFS_SHOULD_RESET = "prefsShouldReset";
	public static final boolean PREFS_SHOULD_RESET_VALUE = true;
	/**
	 * -100 means no mode is saved; resetRingerMode skips restoring when the saved ringer equals
	 * it.
	 */
	public static final int PREFS_AUDIO_VALUE = -100;
	public static final int PREFS_VIBRATE_VALUE = -100;
	int ringerMode = -100;
	int vibrateMode = -100;
	boolean muted = false;
	boolean resetAudio = false;
	boolean isCameraButRegistered = false;
	boolean isVolumeRegistered = false;
	 boolean shouldDropAfterPick = false;
	boolean answeredPhone = false;
	AudioManager audio;

	@Override
	public void onReceive(Context context, Intent intent) {
		cnt = context;
		shouldDropAfterPick = false;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsEditor = prefs.edit();
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		audio = (AudioManager) cnt.getSystemService(Context.AUDIO_SERVICE);
		// if it's the first time, then make sure we can reset state
		boolean shouldReset = prefs.getBoolean(PREFS_SHOULD_RESET,
				PREFS_SHOULD_RESET_VALUE);

		// Captures the current modes only when the previous broadcast was not RINGING; otherwise it
		// keeps the saved ones. The value saved at ring time is then the setting from before the
		// call, not one changed while ringing, for example by silence.
		if (shouldReset) {
			ringerMode = audio.getRingerMode();
			vibrateMode = audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		} else {
			ringerMode = prefs.getInt(PREFS_AUDIO, PREFS_AUDIO_VALUE);
			vibrateMode = prefs.getInt(PREFS_VIBRATE, PREFS_VIBRATE_VALUE);
		}
		resetAudio = false;
		final Intent watcher = new Intent(cnt, IncomingWatcher.class);
		// Off-hook: the call was picked up, so the watcher is stopped and any mode change made
		// while it rang is undone.
		if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			if (MyFunctions.isServiceRunning(cnt, "IncomingWatcher"))
				cnt.stopService(watcher);
			if (this.shouldDropAfterPick){

			}
				answeredPhone = true;
				resetRingerMode();
		}
		// Idle: the call ended or was missed; it gets the same cleanup as off-hook, so the modes
		// come back even for a call that was never answered.
		if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			
			if (MyFunctions.isServiceRunning(cnt, "IncomingWatcher"))
				cnt.stopService(watcher);
			

			answeredPhone = true;
			resetRingerMode();
		}

		// Commits the modes captured above so they survive until a later OFFHOOK or IDLE
		// broadcast. Example: the ringer is normal (2) here and is silenced to 0 during the ring;
		// IDLE then finds 0 != 2 and restores 2.
		if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			answeredPhone = false;
			cnt.startService(watcher);
			prefsEditor.putInt(PREFS_AUDIO, ringerMode);
			prefsEditor.putInt(PREFS_VIBRATE, vibrateMode);
			prefsEditor.commit();
		}

		// This uses the same prefsEditor as setRingerMode, so this commit also writes the -100
		// markers that method put but did not commit.
		prefsEditor.putBoolean(PREFS_SHOULD_RESET, answeredPhone);
		prefsEditor.commit();
	}

	/**
	 * Restores the saved modes only when some are saved (not the -100 marker) and the current
	 * ringer or vibrate setting differs from them.
	 */
	protected void resetRingerMode() {
		int oldRinger = prefs.getInt(PREFS_AUDIO,
				IncomingReceiverClass.PREFS_AUDIO_VALUE);
		int oldVibrate = prefs.getInt(PREFS_VIBRATE,
				IncomingReceiverClass.PREFS_VIBRATE_VALUE);

		int rMode = audio.getRingerMode();
		int vMode = audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		if (oldRinger != PREFS_AUDIO_VALUE && (rMode != oldRinger || vMode != oldVibrate)) {
			setRingerMode();
		}

	}

	/**
	 * Applies the saved vibrate setting and ringer mode, then resets the fields and stages -100
	 * markers in the shared editor for onReceive to commit.
	 */
	protected void setRingerMode() {
		int oldRinger = prefs.getInt(PREFS_AUDIO,
				IncomingReceiverClass.PREFS_AUDIO_VALUE);
		int oldVibrate = prefs.getInt(PREFS_VIBRATE,
				IncomingReceiverClass.PREFS_VIBRATE_VALUE);

		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, oldVibrate);
		audio.setRingerMode(oldRinger);

		resetAudio = true;
		vibrateMode = IncomingReceiverClass.PREFS_VIBRATE_VALUE;
		ringerMode = IncomingReceiverClass.PREFS_AUDIO_VALUE;
		
		prefsEditor.putInt(PREFS_AUDIO, ringerMode);
		prefsEditor.putInt(PREFS_VIBRATE, vibrateMode);
	}
	
	/**
	 * Shows a toast for volume-down key events carried in broadcasts whose action equals the
	 * key-event extra name.
	 */
	private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			  if (Intent.EXTRA_KEY_EVENT.equals(intent.getAction())) {
				    KeyEvent key = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
				    if (key.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
				        Toast.makeText(context, "BUTTON PRESSED!", Toast.LENGTH_SHORT).show();
				    }

		}
	}};

	/** Is Service Running?
	 * @param cnt 
	 * @return boolean
	 */
	public static boolean isServiceRunning(Context cnt) {
	    // Asks for at most 750 running services and matches both the process name and the class
	    // name against this app's package; returns false if none match.
	    ActivityManager manager = (ActivityManager) cnt.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(750);
	    for (ActivityManager.RunningServiceInfo service : services) {
	    	String pckg = ShakeToAnswerActivity.class.getPackage().getName();
	        if (service.process.equals(pckg)) {
	            if (service.service.getClassName().equals(pckg + ".IncomingWatcher")) {
	                return true;
	            }
	        }
	    }
	    return false;
	}
}

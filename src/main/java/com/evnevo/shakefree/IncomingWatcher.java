/*
 * Runs while a call rings and turns button presses and sensor events into call actions. onCreate
 * reads the user's preferences and obtains the non-public telephony interface by reflection. It
 * registers shake and light listeners as configured, and adds an invisible overlay view that
 * passes key codes to handleaction. handleaction also takes ShakeListener's shake and upside-down
 * codes, maps the input to an action number, and then answers, answers on speakerphone, rejects,
 * answers then drops, or silences. Answering falls back to a simulated headset button when the
 * telephony call fails. Answer and reject actions stop the service, and onDestroy removes the
 * overlay and the sensor listeners.
 */
package com.evnevo.shakefree;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class IncomingWatcher extends Service {
	private ITelephony telephonyService;
	Context cnt;
	SharedPreferences prefs;
	TelephonyManager telMgr;
	int ringerMode;
	int vibrateMode;
	boolean vibrate;
	int shakeMode;
	int upsideDown;
	int volumeUp;
	int volumeDown;
	int cameraButton;
	int shakeSensitivity;
	boolean serviceEnabled;
	boolean muted = false;
	boolean resetAudio = false;
	boolean isCameraButRegistered = false;
	boolean isVolumeRegistered = false;
	boolean shouldDropAfterPick = false;
	AudioManager audio;
	ShakeListener accel;
	ShakeListener light;
	SensorManager sensorManager;
	ActionButtonView keyEvents;
	private WindowManager wManager;

	/**
	 * Built during field initialization on the main thread that creates the service, so the drop
	 * check posted by answerCallAidl runs on that same thread.
	 */
	private Handler callDropHandler = new Handler();

	/**
	 * Ends the call one second after an answer when answerDrop asked for it, clearing the flag
	 * first so that a later answer does not drop again. answerDrop sets the flag right after
	 * posting, on the same thread, so the flag is already set when this runs.
	 */
	private Runnable mCheckCallDropped = new Runnable() {
		@Override
		public void run() {
			try {
				if (shouldDropAfterPick) {
					shouldDropAfterPick = false;
					reject();
				}
			} catch (Exception e) {
				Log.e("IncomingReceiverClass",
						"Exception clear log: " + e.toString());
			}
		}
	};

	boolean answerHeadSetHook = false;
	boolean rejected = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// The overlay is held by the window manager, not by the service, so it has to be removed
		// here; the null check makes a repeated destroy harmless.
		if (wManager != null) {
			wManager.removeView(keyEvents);
			wManager = null;
		}

		unregisterShakeListener();
	}

	public void onCreate() {
		super.onCreate();

		cnt = getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(cnt);
		audio = (AudioManager) cnt.getSystemService(Context.AUDIO_SERVICE);
		ringerMode = audio.getRingerMode();
		vibrateMode = audio
				.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		resetAudio = false;

		// Read before the sensor checks below, which depend on shakeMode, upsideDown and
		// shakeSensitivity; any field not parsed stays 0, so its sensor is not registered.
		getAllPreferences();
		connectToTelephonyService();

		if (shakeMode > 0) {
			registerShakeSensorListener(Sensor.TYPE_ACCELEROMETER);
		}

		if (upsideDown > 0) {
			registerShakeSensorListener(Sensor.TYPE_LIGHT);
		}

		// the following code adds the little invisible view that will
		// get key events for the call answering buttons
		wManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wManager.getDefaultDisplay().getMetrics(dm);
		// Given this service so that its key presses can reach handleaction.
		keyEvents = new ActionButtonView(cnt, this);
		// TYPE_PHONE is the window type for incoming calls. FLAG_NOT_TOUCHABLE lets touches pass
		// through, and since FLAG_NOT_FOCUSABLE is not set, the window can still take key events.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, 0, PixelFormat.TRANSLUCENT);
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		wManager.addView(keyEvents, params);
	}

	public class ActionButtonView extends LinearLayout {
		IncomingWatcher watcher;

		public ActionButtonView(Context context, IncomingWatcher watchClass) {
			super(context);

			watcher = watchClass;
			LayoutInflater inf = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inf.inflate(R.layout.transp, this, true);
		}

		/**
		 * Checks only the key code, not whether the event is down or up, so each matching event
		 * reaches handleaction; the event is then passed on, so normal key handling still happens.
		 * FOCUS passes this filter but maps to no action.
		 */
		public boolean dispatchKeyEvent(KeyEvent event) {

			int action = event.getKeyCode();

			if (action == KeyEvent.KEYCODE_VOLUME_DOWN
					|| action == KeyEvent.KEYCODE_VOLUME_UP
					|| action == KeyEvent.KEYCODE_FOCUS
					|| action == KeyEvent.KEYCODE_CAMERA)
				watcher.handleaction(action);

			return super.dispatchKeyEvent(event);
		}

	}

	/**
	 * Reads preferences again on each call so changes apply while the service is running. Besides
	 * key codes, it takes ShakeListener's shake and upside-down codes.
	 */
	protected void handleaction(int keyCode) {
		getAllPreferences();

		if (serviceEnabled) {

			int action = 0;
			boolean isFree = !(prefs.getBoolean("proVersionKey",
					false));
			// Free mode maps only volume up, volume down and shake; camera and upside-down codes
			// leave action at 0.
			if (isFree) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					action = volumeUp;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					action = volumeDown;
					break;

				case ShakeListener.SHAKE_KEY_CODE:
					action = shakeMode;
					break;

				}

				// Free action values differ from pro ones: 2 means reject here but speakerphone
				// answer in pro mode, where reject is 3.
				switch (action) {
				case 0:

					break;
				case 1: // answer

					try {
						checkVibrate();
						answerCallAidl();
						stopSelf();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case 2: // ignore

					checkVibrate();
					reject();
					stopSelf();
					break;

				}

			} else {
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					action = volumeUp;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					action = volumeDown;
					break;
				case KeyEvent.KEYCODE_CAMERA:
					action = cameraButton;
					break;
				case ShakeListener.SHAKE_KEY_CODE:
					action = shakeMode;
					break;
				case ShakeListener.UPSIDE_DOWN_KEY_CODE:
					action = upsideDown;
					break;
				}

				switch (action) {
				case 0: // nothing
					break;
				case 1: // answer
				try {
					checkVibrate();
					answerCallAidl();
					stopSelf();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
					break;
				case 2: // answer w/speakerphone
					try {
						checkVibrate();
						answerCallAidl();
						if (audio != null) {
							audio.setSpeakerphoneOn(true);
						}
						stopSelf();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case 3: // ignore
					checkVibrate();
					reject();
					stopSelf();
					break;
				// Answers now; mCheckCallDropped then ends the call about a second later.
				case 4:
					checkVibrate();
					answerDrop();
					stopSelf();
					break;
				// Does not stop the service, so other inputs can still answer or reject the
				// silenced call.
				case 5: // silence
					silence();
					break;
				}
			}

		}
	}

	private void checkVibrate() {
		if (this.vibrate) {
			vibratePhone();
		}
	}

	private void vibratePhone() {
		Vibrator v = (Vibrator) cnt.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(500);
	}

	private void answerDrop() {
		answer();
		shouldDropAfterPick = true;
	}

	/**
	 * Marks the call muted and asks the telephony service to stop ringing if it is connected, then
	 * forces silent mode as well; it also forces silent mode when an exception occurs.
	 */
	private void silence() {

		try {
			muted = true;
			if (telephonyService != null)
				telephonyService.silenceRinger();

			silencePhone();

		} catch (Exception e) {
			silencePhone();

			e.printStackTrace();

		}
	}

	/**
	 * Leaves the ringer silent with ringer vibration off; IncomingReceiverClass restores the saved
	 * modes when the call goes off-hook or idle.
	 */
	protected void silencePhone() {
		AudioManager mAudMan = (AudioManager) cnt
				.getSystemService(Context.AUDIO_SERVICE);
		mAudMan.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		mAudMan.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		mAudMan.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_OFF);
	}

	/**
	 * getITelephony is not public on TelephonyManager, so it is looked up by reflection and made
	 * accessible; on failure telephonyService keeps its null value and answering uses the headset
	 * fallback.
	 */
	private void connectToTelephonyService() {
		try {

			telMgr = (TelephonyManager) cnt
					.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> telephonyClass = telMgr.getClass();

			Method telephonyMethod = telephonyClass
					.getDeclaredMethod("getITelephony");

			telephonyMethod.setAccessible(true);
			telephonyService = (ITelephony) telephonyMethod.invoke(telMgr);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("call prompt",
					"FATAL ERROR: could not connect to telephony subsystem");
			Log.e("call prompt", "Exception object: " + e);
		}

	}

	private void answerCallAidl() throws RemoteException {

		try {

			// A null telephonyService, or a platform interface without this method, throws here and
			// is caught, so the headset fallback is used.
			telephonyService.answerRingingCall();

		} catch (Exception | LinkageError e) {
			e.printStackTrace();
			Log.e("Exception on answer",
					"Error trying to answer using telephony service.  Falling back to headset.");
			answerPhoneHeadsethook(cnt);

		}

		// Posted after both the direct and the headset answer path, so answerDrop works either
		// way.
		callDropHandler.postDelayed(mCheckCallDropped, 1000);
	}

	/**
	 * Failures of endCall are only logged, and rejected is set regardless.
	 */
	private void ignoreCallAidl() throws RemoteException {
		try {

			telephonyService.endCall();

		} catch (Exception | LinkageError e) {
			Log.e("Silence Ringer", "Exception" + e);
		}
		rejected = true;
	}

	/**
	 * Sets rejected before answering and ignores RemoteException.
	 */
	protected void answer() {
		rejected = true;
		try {
			answerCallAidl();
		} catch (RemoteException e) {
		}

	}

	private void answerPhoneHeadsethook(Context context) {
		// Simulate a press of the headset button to pick up the call
		// flag we're answering but can't use telephony service
		// need to ensure that received call knows to expect a drop
		answerHeadSetHook = true;

		toggleStateHeadset(1);

		if (Build.VERSION.SDK_INT < 8) {
			Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
					KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
			// The permission argument limits delivery to receivers holding CALL_PRIVILEGED.
			context.sendOrderedBroadcast(buttonDown,
					"android.permission.CALL_PRIVILEGED");
		} else {
			// froyo and beyond trigger on up
			Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
					KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
			context.sendOrderedBroadcast(buttonUp,
					"android.permission.CALL_PRIVILEGED");
		}
		toggleStateHeadset(0);
	}

	protected void toggleStateHeadset(int state)
	// 1 = plugged, 0 = unplugged
	{
		// Broadcasts a headset plug change with a microphone around the fake button press; send
		// failures are ignored.
		Intent headsetIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
		headsetIntent.putExtra("state", state);
		headsetIntent.putExtra("name", "Headset");
		headsetIntent.putExtra("mic", 1);
		try {
			cnt.sendBroadcast(headsetIntent);
		} catch (Exception e) {
		}
	}

	protected void reject() {
		try {
			// If the call was picked up through the simulated headset, another headset press and
			// an unplug are sent before endCall.
			if (answerHeadSetHook) {
				answerPhoneHeadsethook(cnt);
				toggleStateHeadset(0);
				ignoreCallAidl();
			} else {
				ignoreCallAidl();
			}

			answerHeadSetHook = false;
			rejected = true;
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e("Exception on answer", e.toString());
		}
	}

	private void getAllPreferences() {
		try {

			// Every value after the two booleans comes from a string preference parsed with
			// Integer.valueOf; the first failure skips all later fields, which keep their previous
			// values.
			serviceEnabled = prefs
					.getBoolean(cnt.getString(R.string.pref_enabled_key),
							(Boolean.valueOf(cnt
									.getString(R.string.pref_enabled_default))));
			vibrate = prefs
					.getBoolean(cnt.getString(R.string.pref_vibrate_key),
							(Boolean.valueOf(cnt
									.getString(R.string.pref_vibrate_default))));
			shakeMode = Integer.valueOf(prefs.getString(
					cnt.getString(R.string.pref_shake_mode_key),
					cnt.getString(R.string.pref_shake_mode_default)));
			upsideDown = Integer.valueOf(prefs.getString(
					cnt.getString(R.string.pref_upside_down_mode_key),
					cnt.getString(R.string.pref_upside_down_mode_default)));

			shakeSensitivity = Integer.valueOf(prefs.getString(
					cnt.getString(R.string.pref_shake_sense_key),
					cnt.getString(R.string.pref_shake_sense_default)));

			volumeUp = Integer.valueOf(prefs.getString(
					cnt.getString(R.string.pref_volume_up_key),
					cnt.getString(R.string.pref_volume_up_default)));
			volumeDown = Integer.valueOf(prefs.getString(
					cnt.getString(R.string.pref_volume_down_key),
					cnt.getString(R.string.pref_volume_down_default)));
			cameraButton = Integer.valueOf(prefs.getString(
					cnt.getString(R.string.pref_camera_key),
					cnt.getString(R.string.pref_camera_default)));

		} catch (Exception e) {
		}
	}

	/**
	 * The accelerometer type registers the accelerometer; any other value registers the light sensor.
	 */
	private void registerShakeSensorListener(int type) {

		if (type == Sensor.TYPE_ACCELEROMETER)
			registerAccel();
		else
			registerLight();
	}

	private void registerAccel() {
		// The accelerometer listener gets -1 as its last argument, where the light listener gets
		// the upside-down mode.
		accel = new ShakeListener(this, shakeSensitivity, -1);
		sensorManager = (SensorManager) cnt
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(accel, accelSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void registerLight() {
		light = new ShakeListener(this, shakeSensitivity, upsideDown);
		sensorManager = (SensorManager) cnt
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		sensorManager.registerListener(light, lightSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void unregisterShakeListener() {
		try {
			// Both registrations store into the same sensorManager field, so this one manager
			// unregisters both listeners.
			if (sensorManager != null) {
				if (light != null)
					sensorManager.unregisterListener(light);
				if (accel != null)
					sensorManager.unregisterListener(accel);
			}
		} catch (Exception e) {
			// not registered
		}
	}
}

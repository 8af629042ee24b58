/*
 * Robolectric tests drive the incoming-call path from two ends: phone-state broadcasts start and
 * stop IncomingWatcher and save and restore the ringer modes, while a watcher built directly is
 * fed key presses, shakes and light readings. Whether it answered, dropped or ignored a call is
 * read back from the headset-plug and media-button broadcasts it sent and from whether it stopped
 * itself. Preferences written through Phone before the watcher is created pick what each key or
 * gesture does and whether the pro branch applies. Setup gives every test sensors, a normal ringer
 * and ringer vibration on.
 */
package com.evnevo.shakefree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Registering the shadow here makes every AudioManager in these tests keep the vibrate setting, so
 * restoring it can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncomingCallTest.RingerVibrate.class)
public class IncomingCallTest {
	/**
	 * The app's audio manager, fetched in setup; tests change its ringer mode to see whether the
	 * code under test puts it back.
	 */
	AudioManager audio;

	/** Keeps the ringer's vibrate setting, which the host's audio manager does not. */
	@Implements(AudioManager.class)
	public static class RingerVibrate extends ShadowAudioManager {
		/**
		 * Static, so every AudioManager instance reads the same value; setup writes it before each
		 * test, so nothing from an earlier test carries over.
		 */
		static int setting;

		@Implementation
		protected void setVibrateSetting(int type, int value) {
			// The type argument is ignored, so a write for any vibrate type replaces the single
			// value read back for all types.
			setting = value;
		}

		@Implementation
		protected int getVibrateSetting(int type) {
			return setting;
		}
	}

	/**
	 * Runs before each test: the watcher needs an accelerometer and a light sensor to listen to,
	 * and the normal ringer with ringer vibration on is the state the restore checks compare
	 * against.
	 */
	@Before
	public void phone() {
		Phone.addSensors();
		audio = (AudioManager) Phone.app().getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
	}

	/**
	 * Builds the phone-state broadcast the platform sends, with the new state in the state extra.
	 */
	private static Intent state(String state) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
	}

	private void phoneState(String state) {
		// After the broadcast, the main looper runs the tasks due now, so receivers and anything
		// they posted have run before the test checks.
		Phone.app().sendBroadcast(state(state));
		Phone.later(0);
	}

	/**
	 * Builds and creates the watcher without any ringing broadcast, so a test can reach its key
	 * view and feed it input; the tests write their preferences before calling this.
	 */
	private IncomingWatcher ringing() {
		return Robolectric.buildService(IncomingWatcher.class).create().get();
	}

	private static void press(IncomingWatcher watcher, int keyCode) {
		// Only a key-down event is dispatched; no key-up follows it.
		watcher.keyEvents.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** The actions of the broadcasts sent so far, with the headset state where there is one. */
	private static List<String> sent() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(Phone.app()).getBroadcastIntents()) {
			// Other broadcasts are skipped; a plug intent becomes "plug" plus its state extra, so
			// state 1 gives "plug1" and a missing extra gives "plug-1", and any media-button
			// intent becomes "hook" whatever its key.
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
				actions.add("plug" + intent.getIntExtra("state", -1));
			else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
				actions.add("hook");
		}
		return actions;
	}

	private static boolean answered() {
		// Broadcasts pile up through a test, so a hook sent earlier still counts unless the list
		// was cleared, as the pro test does before its ignore case.
		return sent().contains("hook");
	}

	private static boolean stopped(IncomingWatcher watcher) {
		// True only once the service has stopped itself, not when the test stops it.
		return shadowOf(watcher).isStoppedBySelf();
	}

	@Test
	public void ringingStartsTheWatcherAndTheCallsEndRestoresTheModes() {
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		// The first ringing broadcast starts IncomingWatcher as a service.
		assertEquals(IncomingWatcher.class.getName(),
				shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());

		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// The idle broadcast stops the watcher only when it is listed as running; the answering
		// test lists nothing and sees no stop at all.
		Phone.running("IncomingWatcher");
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);

		assertEquals(IncomingWatcher.class.getName(),
				shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
		// The ringer is back to normal, the mode it had when the call rang, not the silent mode
		// set during it.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		// a second ringing broadcast of the same call, which a phone hands to a new receiver, keeps
		// the modes saved by the first
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// A fresh receiver gets ringing while the ringer is silent; if it saved the modes again,
		// idle would restore silent instead of normal.
		new IncomingReceiverClass().onReceive(Phone.app(), state(TelephonyManager.EXTRA_STATE_RINGING));
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void answeringRestoresTheModesOnceAndHangingUpKeepsThem() {
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// Answering restores the saved normal mode even though no watcher is listed as running.
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertNull("no watcher was running", shadowOf(Phone.app()).getNextStoppedService());

		// A mode chosen during the answered call survives hang-up, and ringer vibration stays on,
		// so the modes are restored once per call.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(AudioManager.VIBRATE_SETTING_ON, audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
	}

	@Test
	public void freeVersionIgnoresOnAKeyAndAnswersOnAShakeOfTheChosenStrength() {
		Phone.set("volume_down", "2");
		IncomingWatcher watcher = ringing();
		// The watcher's key view sits in a phone-type window that wraps its content.
		WindowManager.LayoutParams window = (WindowManager.LayoutParams) watcher.keyEvents.getLayoutParams();
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, window.type);
		assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, window.width);
		// In the free version, volume-down set to "2" ignores the call: the watcher stops itself,
		// no hook is sent and a 500 ms vibration is recorded.
		press(watcher, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(stopped(watcher));
		assertFalse(answered());
		Vibrator vibrator = (Vibrator) Phone.app().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(500, shadowOf(vibrator).getMilliseconds());

		// With sensitivity "2", a HARD shake neither answers nor stops the watcher while a NORMAL
		// one does both, so the setting picks a band of strength rather than a minimum.
		Phone.set("shake_mode", "1");
		Phone.set("shake_sensitivity", "2");
		watcher = ringing();
		Phone.shake(Phone.HARD);
		assertFalse("only the chosen strength acts", answered() || stopped(watcher));
		Phone.shake(Phone.NORMAL);
		assertTrue(answered());
		assertTrue(stopped(watcher));
	}

	@Test
	public void freeVersionDoesNothingOnNoActionTheCameraKeyFaceDownOrWhenDisabled() {
		Phone.set("volume_up", "0");
		Phone.set("camera", "1");
		Phone.set("upside_down_mode", "1");
		IncomingWatcher watcher = ringing();
		press(watcher, KeyEvent.KEYCODE_VOLUME_UP);
		press(watcher, KeyEvent.KEYCODE_CAMERA);
		// A bright reading then a dark one is the face-down sequence the pro test acts on; the
		// free version ignores it like the camera key.
		Phone.sense(Sensor.TYPE_LIGHT, 100);
		Phone.sense(Sensor.TYPE_LIGHT, 1);

		Phone.set("volume_down", "1");
		// The app is turned off after the watcher was created, and the following volume-down press
		// must also do nothing.
		Phone.set("enabled", false);
		press(watcher, KeyEvent.KEYCODE_VOLUME_DOWN);

		assertFalse(stopped(watcher));
		// Zero broadcasts of any kind over the whole test: no plug and no hook.
		assertEquals(0, shadowOf(Phone.app()).getBroadcastIntents().size());
	}

	@Test
	public void proVersionAnswersOnSpeakerphoneIgnoresAndAnswersThenDrops() {
		Phone.set("proVersionKey", true);
		Phone.set("volume_up", "2");
		Phone.set("volume_down", "3");
		Phone.set("camera", "4");

		// Volume-up set to "2" answers with the speakerphone turned on.
		IncomingWatcher speaker = ringing();
		press(speaker, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(answered());
		assertTrue(audio.isSpeakerphoneOn());
		assertTrue(stopped(speaker));

		// Cleared so that answered() reflects only the presses that follow.
		shadowOf(Phone.app()).clearBroadcastIntents();
		IncomingWatcher ignore = ringing();
		// Volume-down set to "3" ignores the call: the watcher stops without a hook.
		press(ignore, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(stopped(ignore));
		assertFalse(answered());

		IncomingWatcher drop = ringing();
		press(drop, KeyEvent.KEYCODE_CAMERA);
		// The camera key set to "4" answers at once with plug, hook, unplug; the ignore case sent
		// nothing, so these are all the broadcasts since clearing.
		assertEquals(List.of("plug1", "hook", "plug0"), sent());
		// Advancing a second runs the delayed hang-up, which sends a second hook.
		Phone.later(1000);
		assertEquals("hung up with a second press", 2, sent().stream().filter("hook"::equals).count());
		assertTrue(stopped(drop));
	}

	@Test
	public void proVersionSilencesAndKeepsWatchingAndActsOnFaceDownAfterLight() {
		Phone.set("proVersionKey", true);
		Phone.set("shake_mode", "5");
		Phone.set("upside_down_mode", "1");
		IncomingWatcher watcher = ringing();

		// Shake mode "5" in the pro version silences the ringer and leaves the watcher running.
		Phone.shake(Phone.NORMAL);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertFalse(stopped(watcher));

		// A dark reading with no bright one before it is not taken as face down; only bright then
		// dark answers.
		Phone.sense(Sensor.TYPE_LIGHT, 1);
		assertFalse("dark before any light is not face down", answered());
		Phone.sense(Sensor.TYPE_LIGHT, 100);
		Phone.sense(Sensor.TYPE_LIGHT, 1);
		assertTrue(answered());
		assertTrue(stopped(watcher));
	}

	@Test
	public void answeringWithoutTelephonyPressesTheHeadsetButton() {
		// Volume-up set to "1" answers by broadcasting a headset plugged in, a headset-hook media
		// button and an unplug; the second broadcast's key event is a key-up of the hook key.
		Phone.set("volume_up", "1");
		IncomingWatcher watcher = ringing();
		press(watcher, KeyEvent.KEYCODE_VOLUME_UP);

		assertEquals(List.of("plug1", "hook", "plug0"), sent());
		Intent hook = shadowOf(Phone.app()).getBroadcastIntents().get(1);
		KeyEvent key = hook.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, key.getKeyCode());
		assertEquals(KeyEvent.ACTION_UP, key.getAction());
		assertTrue(stopped(watcher));
	}
}

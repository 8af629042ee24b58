/*
 * Tests the shake-to-call service. On create it posts a foreground notification unless that
 * setting is off; it listens to the sensors only with a saved number and an unlocked keyguard; and
 * a shake starts a call intent to the number unless a call is active or the app is off. After
 * destroy and some looper time it has no listener left.
 */
package com.evnevo.shakefree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ShakeListenerServiceTest {

	@Before
	public void phone() {
		Phone.addSensors();
	}

	private static boolean listening() {
		// Any registered sensor listener counts, not only one for the accelerometer.
		return !shadowOf(Phone.sensors()).getListeners().isEmpty();
	}

	private static Intent dialled() {
		return shadowOf(Phone.app()).getNextStartedActivity();
	}

	private static void lock(boolean locked) {
		KeyguardManager keyguard = (KeyguardManager) Phone.app().getSystemService(Context.KEYGUARD_SERVICE);
		// The host keyguard reports restricted input as locked; two seconds of looper time then
		// pass so work the service posted has run before listening is checked.
		shadowOf(keyguard).setinRestrictedInputMode(locked);
		Phone.later(2000);
	}

	@Test
	public void shakeDialsTheSavedNumber() {
		Phone.set("shake_call_number", "5551234");
		ServiceController<ShakeListenerService> controller = Robolectric.buildService(ShakeListenerService.class).create();
		assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
		// Runs tasks the service posted during create before the shake.
		Phone.later(0);

		Phone.shake(Phone.NORMAL);
		Intent call = dialled();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234", call.getDataString());

		controller.destroy();
		// Four seconds pass after destroy before the listener list is checked.
		Phone.later(4000);
		assertFalse(listening());
	}

	@Test
	public void listensAndDialsOnlyUnlockedWithANumberNoCallAndTheAppOn() {
		Phone.set("shake_call_notification", false);
		ShakeListenerService service = Robolectric.buildService(ShakeListenerService.class).create().get();
		assertNull(shadowOf(service).getLastForegroundNotification());
		Phone.later(0);
		// With no number saved, the service does not listen even though the phone is unlocked.
		assertFalse("no number saved", listening());

		Phone.set("shake_call_number", "5551234");
		lock(true);
		assertFalse(listening());
		lock(false);
		assertTrue(listening());

		AudioManager audio = (AudioManager) Phone.app().getSystemService(Context.AUDIO_SERVICE);
		// In-call audio mode counts as an active call, so a shake dials nothing.
		audio.setMode(AudioManager.MODE_IN_CALL);
		Phone.shake(Phone.NORMAL);
		assertNull("a call is active", dialled());

		audio.setMode(AudioManager.MODE_NORMAL);
		// With the mode back to normal, turning the app off is on its own enough to stop the dial.
		Phone.set("enabled", false);
		Phone.shake(Phone.NORMAL);
		assertNull("the app is off", dialled());
	}
}

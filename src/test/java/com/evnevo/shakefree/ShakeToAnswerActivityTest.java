/*
 * Robolectric tests of the settings screen. They check which preferences exist and are enabled in
 * the free and pro versions and with fewer sensors, that changes are saved and pro-only choices
 * refused with a toast, and how the screen starts or restarts ShakeListenerService. The rate and
 * like dialogs are chosen by the open count stored under "newApps", which each open raises by one.
 * The go-pro entry, the ad row, the about dialog and the shake-test dialog, whose sensor listener
 * must be released when it closes, are checked too.
 */
package com.evnevo.shakefree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.preference.Preference;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShakeToAnswerActivityTest {
	/**
	 * Every preference key the screen must have in both versions; "go_pro" is checked apart, since
	 * only the free screen has it.
	 */
	static final String[] KEYS = { "enabled", "vibrate", "sensors", "shake_mode", "shake_sensitivity",
			"shake_test", "upside_down_mode", "shake_call_number", "shake_call_notification", "volume_up",
			"volume_down", "camera", "about" };

	@Before
	public void phone() {
		Phone.addSensors();
	}

	private static ShakeToAnswerActivity open() {
		return Robolectric.buildActivity(ShakeToAnswerActivity.class).setup().get();
	}

	/** Opens the screen with the given count of earlier opens. */
	private static ShakeToAnswerActivity openAt(int opens) {
		// The count is written before the activity is built so the screen reads it while opening;
		// opening with nothing stored leaves 1, so openAt(42) leaves 43.
		Phone.prefs().edit().putInt("newApps", opens).commit();
		return open();
	}

	private static void click(ShakeToAnswerActivity activity, Preference preference) {
		preference.performClick(activity.getPreferenceScreen());
	}

	/** Picks an entry of a list preference's dialog, as a user would. */
	private static void choose(ShakeToAnswerActivity activity, String key, int index) {
		click(activity, activity.findPreference(key));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Selects the entry at the given position of the dialog's list.
		dialog.getListView().performItemClick(null, index, index);
		// the list posts its dismiss to the dialog's window, which the host never attaches
		dialog.dismiss();
		// Runs the work posted by the pick and the dismiss before the caller reads the saved
		// value.
		Phone.later(0);
	}

	private static String title(Dialog dialog) {
		// String.valueOf turns a missing title into "null", so comparisons do not throw.
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	/**
	 * Clicks a button of the most recent alert dialog, runs the posted work and requires the
	 * dialog to have closed.
	 */
	private static void press(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		Phone.later(0);
		assertFalse(dialog.isShowing());
	}

	private static Intent started(ShakeToAnswerActivity activity) {
		// Each call takes the next started activity off the host's list, so a later call sees only
		// later starts.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void freeScreenOpensWithEveryPreference() {
		ShakeToAnswerActivity activity = open();
		for (String key : KEYS)
			assertNotNull(key, activity.findPreference(key));
		assertNotNull(activity.findPreference("go_pro"));
		// In the free version the first row is the ad, the four pro-only preferences are disabled
		// and no service is started.
		assertTrue(activity.getPreferenceScreen().getPreference(0) instanceof AdPreference);
		for (String key : new String[] { "upside_down_mode", "camera", "shake_call_number", "shake_call_notification" })
			assertFalse(key, activity.findPreference(key).isEnabled());
		assertNull(shadowOf(Phone.app()).getNextStartedService());
		assertEquals(1, Phone.prefs().getInt("newApps", 0));
	}

	@Test
	public void proScreenOpensAndStartsShakeToCall() {
		Phone.set("proVersionKey", true);
		ShakeToAnswerActivity activity = open();
		for (String key : KEYS)
			assertTrue(key, "sensors".equals(key) || activity.findPreference(key).isEnabled());
		assertNull(activity.findPreference("go_pro"));
		assertEquals(ShakeListenerService.class.getName(),
				shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());

		Phone.set("enabled", false);
		open();
		// The first open's start was already taken off the list, so null means the second open,
		// with the app turned off, started nothing.
		assertNull("not once the user turned it off", shadowOf(Phone.app()).getNextStartedService());
	}

	@Test
	public void screenFollowsTheSensorsThePhoneHas() {
		Phone.set("proVersionKey", true);
		// Without a light sensor, upside-down is disabled and its summary says so.
		shadowOf(Phone.sensors()).removeSensor(Phone.sensors().getDefaultSensor(Sensor.TYPE_LIGHT));
		Preference upsideDown = open().findPreference("upside_down_mode");
		assertFalse(upsideDown.isEnabled());
		assertEquals("Not available on this device", upsideDown.getSummary());

		// The light sensor stays removed; taking the accelerometer away as well disables
		// shake_mode.
		shadowOf(Phone.sensors()).removeSensor(Phone.sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		assertFalse("the sensors category is off", open().findPreference("shake_mode").isEnabled());
	}

	@Test
	public void changingASettingSavesIt() {
		ShakeToAnswerActivity activity = open();
		// One click flips the vibrate checkbox to a stored false.
		click(activity, activity.vibrate);
		assertFalse(Phone.prefs().getBoolean("vibrate", true));
		choose(activity, "volume_up", 1);
		assertEquals("1", Phone.prefs().getString("volume_up", null));

		// The enable toggle stores its state and changes its own title each click.
		click(activity, activity.enableService);
		assertEquals("Disabled", activity.enableService.getTitle());
		assertFalse(Phone.prefs().getBoolean("enabled", true));
		click(activity, activity.enableService);
		assertEquals("Enabled", activity.enableService.getTitle());
	}

	@Test
	public void freeVersionRefusesTheProChoices() {
		ShakeToAnswerActivity activity = open();
		String[] keys = { "volume_up", "volume_down", "shake_mode" };
		for (int i = 0; i < keys.length; i++) {
			// Reset so the latest toast comes from this pick.
			ShadowToast.reset();
			choose(activity, keys[i], 3 + i);
			assertEquals("This choice is in the Pro version only", ShadowToast.getTextOfLatestToast());
			// For volume_up, volume_down and shake_mode, positions 3, 4 and 5 are refused with a
			// toast, and the stored value stays "0", "0" and "1".
			assertEquals(keys[i], "shake_mode".equals(keys[i]) ? "1" : "0", Phone.prefs().getString(keys[i], null));
		}
	}

	@Test
	public void shakeToCallNotificationStartsOrRestartsTheService() {
		Phone.set("proVersionKey", true);
		ShakeToAnswerActivity activity = open();
		// Clears the start made while opening so only the clicks' starts are checked.
		shadowOf(Phone.app()).clearStartedServices();

		click(activity, activity.shakeCallNotific);
		assertNotNull(shadowOf(Phone.app()).getNextStartedService());
		assertNull(shadowOf(Phone.app()).getNextStoppedService());

		// Once the service is listed as running, a click stops it and starts it again; before that
		// it was only started.
		Phone.running("ShakeListenerService");
		click(activity, activity.shakeCallNotific);
		assertNotNull(shadowOf(Phone.app()).getNextStoppedService());
		assertNotNull(shadowOf(Phone.app()).getNextStartedService());

		// This click turns the app off, since it was on, so the notification toggle then starts
		// nothing.
		click(activity, activity.enableService);
		click(activity, activity.shakeCallNotific);
		assertNull("not while the app is off", shadowOf(Phone.app()).getNextStartedService());
	}

	@Test
	public void rateDialogOpensTheStorePageOrStopsForGood() {
		ShakeToAnswerActivity activity = openAt(5);
		// At 5 opens the rate dialog shows; its positive button opens this app's store page.
		assertEquals("Rate this app", title(ShadowAlertDialog.getLatestAlertDialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.evnevo.shakefree", started(activity).getDataString());

		openAt(10);
		// The neutral button closes the dialog without storing dontRate; the negative one stores
		// it, and then no dialog shows at 20 opens.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(Phone.prefs().getBoolean("dontRate", false));

		openAt(15);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Phone.prefs().getBoolean("dontRate", false));
		// Clears the shown-dialog list so only dialogs from the next open are counted.
		ShadowDialog.reset();
		openAt(20);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void likeUsDialogOpensFacebookOrTwitter() {
		ShakeToAnswerActivity activity = openAt(7);
		// At 7 opens the like dialog shows; its positive button opens a web page, and once the
		// social app's package is installed it opens the app-scheme profile link instead.
		assertEquals("Like us", title(ShadowAlertDialog.getLatestAlertDialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(started(activity).getDataString().startsWith("https://www.facebook.com/"));

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(Phone.app().getPackageManager()).installPackage(facebook);
		activity = openAt(14);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(started(activity).getDataString().startsWith("fb://profile/"));

		activity = openAt(21);
		// The neutral button opens the second social page; the negative one starts nothing.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("https://twitter.com/sampledevstudio", started(activity).getDataString());

		activity = openAt(28);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(started(activity));
	}

	@Test
	public void openCountDecidesWhichDialogShows() {
		List<String> shown = new ArrayList<>();
		// Of these counts, 5, 30 and 35 show the rate dialog and 7 and 28 the like dialog; 35, a
		// multiple of both 5 and 7, shows only the rate dialog, and 0, 1, 4 and 42 show nothing.
		for (int opens : new int[] { 0, 1, 4, 5, 7, 28, 30, 35, 42 }) {
			ShadowDialog.reset();
			openAt(opens);
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				shown.add(opens + " " + title(dialog));
		}
		assertEquals(List.of("5 Rate this app", "7 Like us", "28 Like us", "30 Rate this app", "35 Rate this app"),
				shown);
		// Nine opens ran, and the last one, at 42, leaves 43, so each open adds one to the stored
		// count.
		assertEquals(43, Phone.prefs().getInt("newApps", 0));
	}

	@Test
	public void goProOpensTheStoreAndTheAdGoesOnceProIsStored() {
		ShakeToAnswerActivity activity = open();
		click(activity, activity.findPreference("go_pro"));
		// The go-pro entry opens a store search.
		assertEquals("market://search?q=SampleDevStudio", started(activity).getDataString());

		Preference ad = activity.getPreferenceScreen().getPreference(0);
		LinearLayout parent = new LinearLayout(activity);
		// The free ad row's view is a text view reading "Ad"; after pro is stored, the same
		// preference returns another kind of view without the screen reopening.
		assertEquals("Ad", ((TextView) ad.getView(null, parent)).getText().toString());
		Phone.set("proVersionKey", true);
		assertFalse(ad.getView(null, parent) instanceof TextView);
	}

	@Test
	public void aboutShowsTheNameVersionAndText() {
		ShakeToAnswerActivity activity = open();
		DialogPreference about = (DialogPreference) activity.findPreference("about");
		click(activity, about);
		// The about dialog's title joins the app name and version, and its body is a text view.
		assertEquals("Shake to Answer v1.0", title(about.getDialog()));
		TextView text = (TextView) shadowOf((AlertDialog) about.getDialog()).getView();
		assertTrue(text.getText().toString().startsWith("While the phone rings"));
	}

	@Test
	public void shakeTestShowsTheStrengthAndStopsListeningWhenClosed() {
		ActivityController<ShakeToAnswerActivity> controller = Robolectric.buildActivity(ShakeToAnswerActivity.class).setup();
		ShakeToAnswerActivity activity = controller.get();
		TestDialogPreference test = (TestDialogPreference) activity.findPreference("shake_test");
		click(activity, test);
		// Opening the shake test registers its listener, and each shake retitles the dialog by
		// strength: LIGHT, NORMAL and HARD give the three titles.
		assertTrue(shadowOf(Phone.sensors()).hasListener(test.shakeListener));
		Phone.shake(Phone.LIGHT);
		assertEquals("Light shake", title(test.getDialog()));
		Phone.shake(Phone.NORMAL);
		assertEquals("Normal shake", title(test.getDialog()));
		Phone.shake(Phone.HARD);
		assertEquals("Hard shake", title(test.getDialog()));

		press(DialogInterface.BUTTON_NEGATIVE);
		// Closing with the negative button releases the listener.
		assertFalse(shadowOf(Phone.sensors()).hasListener(test.shakeListener));

		click(activity, test);
		// Destroying the activity while the dialog is open also releases it.
		controller.pause().stop().destroy();
		assertFalse(shadowOf(Phone.sensors()).hasListener(test.shakeListener));
	}
}

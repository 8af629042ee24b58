/*
 * A Robolectric test of the ShakeAnswerTest screen's dialog: pressing back leaves it showing, its
 * positive button opens the store page of the shake package and finishes the screen, and its
 * negative button finishes it without starting anything.
 */
package com.evnevo.shakefree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShakeAnswerTestTest {

	@Test
	public void invalidCopyScreenStaysUntilBuyOrExit() {
		ShakeAnswerTest screen = Robolectric.buildActivity(ShakeAnswerTest.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Back does not close it, so the only way out is one of its two buttons.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted before the started activity and finishing state are read.
		Phone.later(0);
		assertEquals("market://details?id=com.evnevo.shake", shadowOf(screen).getNextStartedActivity().getDataString());
		assertTrue(screen.isFinishing());

		screen = Robolectric.buildActivity(ShakeAnswerTest.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.later(0);
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}

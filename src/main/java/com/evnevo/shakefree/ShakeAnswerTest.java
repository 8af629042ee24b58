/*
 * Shows a dialog that the back key cannot dismiss, offering either to open a store listing for a
 * package name derived from this app's own name or to exit. Both buttons end by finishing the
 * activity.
 */
package com.evnevo.shakefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ShakeAnswerTest extends Activity{

	Context cnt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cnt = this;
		// Because setCancelable(false) makes the back key and outside taps unable to dismiss the
		// dialog, the user must pick one of the two buttons.
		AlertDialog alertCreate = new AlertDialog.Builder(this)
		.setTitle(R.string.app_pirated)
		.setCancelable(false)
		.setMessage(R.string.error_pirated_version)
		.setPositiveButton(R.string.buy_from_market,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Removes every "free" from the package name, so "com.evnevo.shakefree"
				// becomes "com.evnevo.shake".
				String proPackgName = getPackageName().replace("free", "");
				String url = "market://details?id="+proPackgName;
				// The market: scheme is handled by an installed store app. If no activity handles
				// ACTION_VIEW for this URI, startActivity throws ActivityNotFoundException.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
				finish();
			}
		})
		.setNegativeButton(R.string.exit_button,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		})
		.create();
		alertCreate.show();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

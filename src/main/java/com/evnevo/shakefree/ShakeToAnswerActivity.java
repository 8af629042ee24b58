/*
 * Builds a settings screen backed by the default SharedPreferences and starts ShakeListenerService
 * when the stored settings call for it. On each open it reads a launch counter and may show a
 * follow-us or rate prompt, then loads the ad or no-ad preference layout based on a stored pro
 * flag. After that it writes the counter back incremented and attaches one shared change listener
 * to each setting. Sensor-dependent options are disabled when the device lacks the sensors. Every
 * accepted change goes through savePreferences, which commits it with the single editor also used
 * by the dialog buttons.
 */
package com.evnevo.shakefree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ShakeToAnswerActivity extends PreferenceActivity {
	CheckBoxPreference vibrate, enableService;
	ListPreference volumeUp, volumeDown, shakeMode;
	Preference shakeSensitivity, testShake, upsideDown, shakeCallNotific, cameraBut;
	boolean dontRate = false;
	/**
	 * None of these thresholds or sensitivity levels is read in this class; they are public so
	 * other classes can share them.
	 */
	public static final float THRESHOLD_LOW = 25.0f;
	public static final float THRESHOLD_MEDIUMLOW = 18.0f;
	public static final float THRESHOLD_MEDIUM = 14.0f;
	public static final float THRESHOLD_MEDIUMHIGH = 12.0f;
	public static final float THRESHOLD_HIGH = 9.0f;
	public static final int SENSITIVITY_LOW = 4;
	public static final int SENSITIVITY_MEDIUMLOW = 3;
	public static final int SENSITIVITY_MEDIUM = 2;
	public static final int SENSITIVITY_MEDIUMHIGH = 1;
	public static final int SENSITIVITY_HIGH = 0;

	public static final String PREF_PRO_VERSION = "proVersionKey";
	public static final String PREF_COUNT_OPENS = "newApps";
	public static final String PREF_DONT_RATE = "dontRate";
	PackageManager pm;

	String myAdId_Picker = "AD_ID_PICKER";
	String myAdId_Banner = "AD_ID_BANNER";

	public static final String PREF_PRO_VERSION_DIALOG = "proVersionDialog";
	public static final boolean PREF_PRO_VERSION_DIALOG_VALUE=true;
	public static final boolean PREF_PRO_VERSION_VALUE=false;
	public static final int PREF_COUNT_OPENS_DEFAULT = 0;
	public static final boolean PREF_DONT_RATE_DEFAULT= false;
	/**
	 * One editor is created in onCreate and reused by the rate dialog and savePreferences; every
	 * write is followed by commit, so values are on disk before the next read.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	Context cnt;
	Intent shake2CallService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			
			cnt = getApplicationContext();
			prefs = PreferenceManager.getDefaultSharedPreferences(cnt);
			editor = prefs.edit();
			int valCountOpenedApp = prefs.getInt(PREF_COUNT_OPENS,
					PREF_COUNT_OPENS_DEFAULT);
			dontRate = prefs.getBoolean(PREF_DONT_RATE,
					PREF_DONT_RATE_DEFAULT);

			// && binds tighter than ||, so this is true for count 1 and for multiples of 4 above 1
			// (4, 8, 12…); a count of 0 on first launch gives false.
			boolean conditionDialog = valCountOpenedApp % 4 == 0
					&& valCountOpenedApp > 1 || valCountOpenedApp == 1;
			// The non-short-circuit & still evaluates both sides; the pro-dialog flag is cleared
			// only for non-pro users on those counts.
			if (conditionDialog & !prefs.getBoolean(PREF_PRO_VERSION, PREF_PRO_VERSION_VALUE)) {
				editor.putBoolean(PREF_PRO_VERSION_DIALOG, false);
				editor.commit();
			}
			
			// The follow prompt appears only on opens 7, 14, 21 and 28; any exception from it is
			// swallowed so the rest of setup still runs.
			if (valCountOpenedApp>0 && valCountOpenedApp%7==0 && valCountOpenedApp<=31)
				try{showDialogLikeUs();}catch(Exception e){}
			
			// only add ads in free version
			if (!prefs.getBoolean(PREF_PRO_VERSION, false)) {

				addPreferencesFromResource(R.xml.preferences);

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int screenWidth = dm.widthPixels;
							
				// Picks a banner id by pixel width, e.g. 700 px gives the 640 variant and anything
				// under 468 keeps the default id.
				if (screenWidth>=468 && screenWidth<640)
					myAdId_Banner="AD_ID_BANNER_468";
				if (screenWidth>=640 && screenWidth<728)
					myAdId_Banner="AD_ID_BANNER_640";
				if (screenWidth>=728)
					myAdId_Banner="AD_ID_BANNER_728";



				LinearLayout layout = new LinearLayout(cnt);


				try{
					// If the buy key is missing from the loaded layout, findPreference yields null
					// and the exception is swallowed; otherwise a click opens a store search and
					// consumes the event.
					Preference buy = findPreference(getString(R.string.pref_go_pro_key));
					buy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							String exactPckg = getPackageName();

							exactPckg=exactPckg.replace("free", "");

							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://search?q=SampleDevStudio"));
							startActivity(intent);
							return true;
						}

					});} catch(Exception e){}


			} else {
				// for pro version, use the preferences without ads
				addPreferencesFromResource(R.xml.preferences_noad);

			}

			// The rate prompt appears on every fifth open until the user picks "never"; at 35 only
			// this prompt shows, since the follow prompt stops after 31.
			if (valCountOpenedApp>0 && valCountOpenedApp%5==0 && dontRate==false)
				showDialogNewApp();

			// The counter is stored only after all prompt checks, so each check sees the count
			// from before this open; the first launch sees 0.
			editor.putInt(PREF_COUNT_OPENS, valCountOpenedApp + 1);
			editor.commit();


			// get sensor related info
			SensorManager sensorManager;
			Sensor myLightSensor;

			// The sensors are looked up only to decide which sensor options stay enabled.
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			myLightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			Sensor myShakeSensor = sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			shake2CallService = new Intent(cnt, ShakeListenerService.class);
			pm = getPackageManager();
			// If the package lookup fails, the version stays empty and the about dialog title is
			// just the app name.
			String version = "";
			try {
				version = " v"
						+ pm.getPackageInfo(
								ShakeToAnswerActivity.class.getPackage()
										.getName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {

			}

			// aboutDialog pref
			DialogPreference aboutPref = (DialogPreference) findPreference(getString(R.string.pref_about_key));
			aboutPref.setDialogTitle(getString(R.string.app_name) + version);
			aboutPref.setDialogLayoutResource(R.layout.about);

			CheckClass obj = new CheckClass();

			enableService = (CheckBoxPreference) findPreference(getString(R.string.pref_enabled_key));
			enableService.setOnPreferenceChangeListener(onPrefChangeListener);
			// The default comes from a string resource via Boolean.valueOf, so any text other than
			// "true" (ignoring case) counts as disabled.
			if (!prefs.getBoolean(cnt.getString(R.string.pref_enabled_key),
					Boolean.valueOf(cnt
							.getString(R.string.pref_enabled_default)))) {
				enableService.setTitle(R.string.pref_disabled_title);
			}

			vibrate = (CheckBoxPreference) findPreference(getString(R.string.pref_vibrate_key));
			vibrate.setOnPreferenceChangeListener(onPrefChangeListener);

			PreferenceCategory prefSensorsCat = (PreferenceCategory) findPreference(getString(R.string.pref_category_sensors_key));

			// With neither a light sensor nor an accelerometer, the whole category is disabled and
			// its listeners are never attached; a missing light sensor alone disables only the
			// upside-down option.
			if (myLightSensor == null && myShakeSensor == null) {
				prefSensorsCat.setEnabled(false);
			} else {

				shakeMode = (ListPreference) findPreference(getString(R.string.pref_shake_mode_key));
				shakeMode.setOnPreferenceChangeListener(onPrefChangeListener);

				upsideDown = findPreference(getString(R.string.pref_upside_down_mode_key));
				upsideDown.setOnPreferenceChangeListener(onPrefChangeListener);
				shakeSensitivity = findPreference(getString(R.string.pref_shake_sense_key));
				shakeSensitivity
						.setOnPreferenceChangeListener(onPrefChangeListener);
				TestDialogPreference testPreference = (TestDialogPreference) findPreference(getString(R.string.pref_shake_test_sense_key));
				

				if (myLightSensor == null) {
					upsideDown.setEnabled(false);
					upsideDown
							.setSummary(R.string.pref_feature_not_available_on_device);

				}
			}

			volumeUp = (ListPreference) findPreference(getString(R.string.pref_volume_up_key));
			volumeUp.setOnPreferenceChangeListener(onPrefChangeListener);

			volumeDown = (ListPreference) findPreference(getString(R.string.pref_volume_down_key));
			volumeDown
					.setOnPreferenceChangeListener(onPrefChangeListener);

			cameraBut = findPreference(getString(R.string.pref_camera_key));
			cameraBut.setOnPreferenceChangeListener(onPrefChangeListener);
			
			shakeCallNotific = findPreference(getString(R.string.pref_shake_call_service_notification_key));
			shakeCallNotific.setOnPreferenceChangeListener(onPrefChangeListener);


			// isEnabled reflects whether the preference is enabled on screen (pro only), and
			// enableService whether the user has the service on. The running check avoids a second
			// startService on a live service.
			if (shakeCallNotific.isEnabled() && enableService.isChecked()) {

				if (!MyFunctions.isServiceRunning(cnt, "ShakeListenerService"))
					startService(shake2CallService);
			}




		} catch (Exception e) {
			// Any failure aborts the remaining setup; the screen can then be only partly wired,
			// with later preferences lacking listeners.
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows three choices: the positive button opens the social profile from
	 * getOpenFacebookIntent, the neutral one a web profile, and the negative one just closes the
	 * dialog.
	 */
	private void showDialogLikeUs() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
				.setTitle(R.string.like_title)
				.setMessage(R.string.like_text)

				.setPositiveButton(R.string.facebook,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent fb=getOpenFacebookIntent();
							
							
								
								startActivity(fb);
							}
						})
				
				.setNeutralButton(R.string.twitter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent twitter = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("https://twitter.com/sampledevstudio"));

								startActivity(twitter);
							}
						})
						.setNegativeButton(R.string.later_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								dialog.cancel();
							}
						});

		final AlertDialog alertFeatures = builder.create();

		alertFeatures.show();
	}
	
	/**
	 * If the app package is found, an app-scheme profile intent is returned; any exception from
	 * the lookup falls back to a web page intent, so a non-null intent is always returned.
	 */
	public Intent getOpenFacebookIntent() {
		Intent intent;
		try {
			 cnt.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			  intent=new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000"));
		    } catch (Exception e) {
		    	intent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/pages/Sample-Dev-Studio/000000000000000"));
		    }
		return intent;}
	

	/**
	 * Shows a rate prompt: rate opens this package's store page, never stores the dont-rate flag,
	 * and later just closes the dialog.
	 */
	private void showDialogNewApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
				.setTitle(R.string.rate_app_title)
				.setMessage(R.string.rate_app_text)

				.setPositiveButton(R.string.rate_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String exactPckg = getPackageName();

								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id="
												+ exactPckg));
								startActivity(intent);
								dialog.cancel();
							}
						})
				.setNegativeButton(R.string.never_button,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {

								// Once this flag is committed, onCreate reads it as true and the
								// every-fifth-open prompt stops for good.
								editor.putBoolean(PREF_DONT_RATE, true);
								editor.commit();
								dialog.cancel();
							}
						})
				.setNeutralButton(R.string.later_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								dialog.cancel();
							}
						});

		final AlertDialog alertFeatures = builder.create();

		alertFeatures.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeAds();
	}

	// for the pro version, reload the preferences without ads
	protected void removeLayout() {

		// Acts only when the stored pro flag is true; otherwise it does nothing.
		if (prefs.getBoolean(PREF_PRO_VERSION, false)) {

			removeAds();
			addPreferencesFromResource(R.xml.preferences_noad);

		}
	}

	protected void removeAds() {
		
	}

	/**
	 * Returns whether the change was accepted. Returning false from the change listener makes the
	 * preference keep its old value. Booleans are stored directly. Strings "10", "11" or "12" on
	 * volume up, volume down or shake mode are refused with a pro-only toast, so picking "11" for
	 * volume up leaves the old value. Other strings are stored. Values of any other type are
	 * refused without writing.
	 */
	private boolean savePreferences(Preference pref, Object value) {
		boolean result = false;
		String key = pref.getKey();
		// value must be non-null, since getClass on null throws a NullPointerException.
		if (value.getClass().equals(Boolean.class)) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value.getClass().equals(String.class)) {

			String stringValue = (String) value;
			if (("10".equals(stringValue)
					|| "11".equals(stringValue) || "12".equals(stringValue))
					&& (pref.equals(volumeUp) || pref.equals(volumeDown)
							|| pref.equals(shakeMode))) {
				Toast.makeText(cnt, R.string.pref_pro_only, Toast.LENGTH_LONG)
						.show();

				return result;
			}
			editor.putString(key, (String) value);

		} else {
			return result;
		}
		editor.commit();
		return true;
	}

	/**
	 * Shared by every wired setting: it first adjusts the enable title, then restarts the service
	 * for a notification change, and finally hands the value to savePreferences.
	 */
	private Preference.OnPreferenceChangeListener onPrefChangeListener = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference.equals(enableService)) {
				// A Boolean new value prints as "true" or "false", so this matches checking the
				// box.
				if (newValue.toString().equals("true")) {//$NON-NLS-1$
					preference.setTitle(R.string.pref_enabled_title);
				} else {
					preference.setTitle(R.string.pref_disabled_title);
				}
			}
			// restart the service so the notification setting takes effect
			if (preference.equals(shakeCallNotific)
					&& prefs.getBoolean(
							cnt.getString(R.string.pref_enabled_key),
							Boolean.valueOf(cnt
									.getString(R.string.pref_enabled_default)))) {
				if (!MyFunctions.isServiceRunning(cnt, "ShakeListenerService"))
					startService(shake2CallService);
				else {
					// A running service is stopped and started again so it restarts; if it is not
					// running it is only started.
					stopService(shake2CallService);
					startService(shake2CallService);

				}
			}

			return savePreferences(preference, newValue);
		}

	};

	/**
	 * Reads this package's signatures and compares each one's character form with
	 * MyFunctions.convert applied to the embedded string. On any mismatch it finishes this screen
	 * and opens ShakeAnswerTest with CLEAR_TOP. If the package cannot be found, the process exits.
	 * Otherwise it returns true.
	 */
	private boolean checkCache() {

		PackageManager pm = getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			Signature signatures[] = packageInfo.signatures;
			for (Signature signature : signatures) {

				String sig = "333038323032353133303832303162616130303330323031303230323034346362346263393233303064303630393261383634383836663730643031303130353035303033303664333130623330303930363033353530343036313330323334333933313065333030633036303335353034303731333035353437323639363537323331313933303137303630333535303430613133313034393665363336663732373036663732363137343635323034313730373037333331313933303137303630333535303430623133313034393665363336663732373036663732363137343635323034313730373037333331313833303136303630333535303430333133306634373635366637323637363932303534363136653664363137613666373633303165313730643331333033313330333133323331333933353332333533303561313730643334333033313330333033343331333933353332333533303561333036643331306233303039303630333535303430363133303233343339333130653330306330363033353530343037313330353534373236393635373233313139333031373036303335353034306131333130343936653633366637323730366637323631373436353230343137303730373333313139333031373036303335353034306231333130343936653633366637323730366637323631373436353230343137303730373333313138333031363036303335353034303331333066343736353666373236373639323035343631366536643631376136663736333038313966333030643036303932613836343838366637306430313031303130353030303338313864303033303831383930323831383130306262366431316538353130393962383565646161316466663661653133363831313662646630363338356331393333656535643231333931343962623166353166353937393331373763616166373635633636363162666338633366303263306539303763613265653533333633303834303630376531616438393235613837616366666266383639626130313235366661393136633331383366636633356464663435646563646434313435643236393136666433623231303963383038623534336133313435373130353236656337336334343033303038633135303033633864646136316562623264383866666566643435663164333835353430326430323033303130303031333030643036303932613836343838366637306430313031303530353030303338313831303034306561623537653964303939613131313432303839326130326338363262303137613562396136623039383361376437336332303437633762306263316663363465376235653166626366376661356533393263356138623236633337316639333732623865323231643533373532383065323939636462393461616563623736336661333861666339366637356231386363326539343935626238656666656462623961643466666266373935643337353938613433616532643936366638326336666564616532303831303966343563613332633132353933613366383036386433623865373731393164353732613463633331623866613833393263";
				// compare the signing certificate with the expected one
				if (!signature.toCharsString().equals(MyFunctions.convert(sig)))
								{
					finish();
					Intent intent = new Intent(cnt, ShakeAnswerTest.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			System.exit(0);
		}
		return true;
	}

}

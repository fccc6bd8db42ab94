/*
 * Counts launches in a private preferences file and asks for a rating on each launch once at least
 * seven launches and three days since the first have both passed. It keeps asking until Rate or No
 * thanks sets the stop flag. The count and first-launch time are written before the threshold
 * test, so every launch counts even when no dialog appears.
 */
package com.pellevan.XnRetroBase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

public class AppRater {
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	private static final String PREF_DONT_SHOW_AGAIN = "dontshowagain";
	private static final String PREF_LAUNCH_COUNT = "launch_count";
	private static final String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch";

	public static void app_launched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".appirater3", Context.MODE_PRIVATE);
		if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) return;

		long launchCount = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
		long dateFirstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
		// Zero means no launch has been stored yet, so the first launch fixes the start of the
		// waiting time.
		if (dateFirstLaunch == 0) dateFirstLaunch = System.currentTimeMillis();
		prefs.edit().putLong(PREF_LAUNCH_COUNT, launchCount)
				.putLong(PREF_DATE_FIRST_LAUNCHED, dateFirstLaunch).commit();

		// Three days is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, computed in long; Later stores
		// nothing, so the dialog comes back on the next launch.
		if (launchCount < LAUNCHES_UNTIL_PROMPT
				|| System.currentTimeMillis() < dateFirstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)
			return;

		new AlertDialog.Builder(context)
			.setTitle("Rate XnRetro")
			.setMessage("If you enjoy XnRetro, please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).commit();
					context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Config.marketLink(context)));
				}
			})
			.setNeutralButton("Later", null)
			.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).commit();
				}
			})
			.show();
	}
}

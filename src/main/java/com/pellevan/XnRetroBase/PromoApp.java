/*
 * Shows in-app promotions for companion apps in non-pro builds. The constructor may open a fixed
 * promo dialog, and showRemotePromo downloads a line-based description in the background that
 * drives the same kind of dialog on the UI thread. Both dialogs use one gate: the target package
 * must not be installed, its flag in the ".promo" preferences must still be 0, and a day must have
 * passed since the first-launch time read from the ".appirater3" preferences. Either button sets
 * that flag, and the download button also logs an analytics event and opens the store page.
 * Private helpers build and refresh promo cards inside mLayout from the parallel app arrays.
 */
package com.pellevan.XnRetroBase;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class PromoApp {

	/**
	 * Asks the package manager for the package's info; it throws NameNotFoundException when the
	 * package is absent, which is what turns the result into false.
	 */
	private static boolean isAppInstalled(Context context, String packageName) {
		
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	private Context mContext;
	private ViewFlipper mLayout;
	private static final int DAYS_UNTIL_PROMPT = 1;
	private static final String OTHER_APP_INDEX = "app_index";
	private static final String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch";
	private static final String PREF_XNGIF_PROMO = "xngif_promo";
	/**
	 * mPackage, mAppName and mTextId are parallel arrays of five entries, so one index picks the
	 * package, display name and description string of the same app.
	 */
	static final String[] mPackage = { 
		"com.pellevan.XnRetro", "com.pellevan.XnInstant", 
		"com.pellevan.XnSketch", "com.pellevan.XnBooth", "com.pellevan.XnExpress" 
	};
	static final String[] mAppName = 
		{ "XnRetro", "XnInstant", "XnSketch", "XnBooth", "XnExpress" };
	private static final int[] mIconId = { R.drawable.logo };
	static final int[] mTextId = { R.string.promo_xnretro, R.string.promo_xninstant,
		R.string.promo_xnsketch, R.string.promo_xnbooth, R.string.promo_xnexpress };

	/**
	 * Index into the parallel arrays of the app currently shown; checkPackage sets it to
	 * mPackage.length when no candidate is left.
	 */
	private int mCurrent;

	@SuppressWarnings("deprecation")
	public PromoApp(Activity activity) {
		mCurrent = 0;
		mContext = activity;
		
		// Pro builds and devices that already have the promoted package skip the dialog entirely.
		if (!Config.isPro && !isAppInstalled(mContext, "com.pellevan.XnGif")) {
			SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".promo", Context.MODE_PRIVATE);
			long date_xngif_promo = prefs.getLong(PREF_XNGIF_PROMO, 0);
			// A stored 0 means neither button has been tapped yet; once either one writes 1, this
			// branch never runs again.
			if (date_xngif_promo == 0) {
				prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".appirater3", Context.MODE_PRIVATE);
				long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
				// One day in milliseconds, 1 * 1000 * 60 * 60 * 24 = 86,400,000, which still fits
				// in int arithmetic. A missing first-launch time reads as 0, so the check below
				// passes at once.
				long millisecondsToWait = DAYS_UNTIL_PROMPT * 1000 * 60 * 60 * 24;
				if (System.currentTimeMillis() >= date_firstLaunch + millisecondsToWait) {
					
					final Dialog dialog = new Dialog(mContext);
					dialog.setTitle("New App GifMe!");
					LayoutInflater li = LayoutInflater.from(mContext);
					LinearLayout ll = (LinearLayout)li.inflate(R.layout.promo, null);
					
					TextView textview = (TextView)ll.findViewById(R.id.message);
					textview.setText(R.string.promo_xnpub);
					ll.findViewById(R.id.icon).setBackgroundResource(R.drawable.logo);
					Button downloadButton = (Button)ll.findViewById(R.id.download);
					downloadButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							EasyTracker easyTracker = EasyTracker.getInstance(mContext);
							easyTracker.send(MapBuilder.createEvent("UX", "gif_free", null, 1L).build());
							
							// The flag is committed before the store is opened, so it stays set
							// even when no activity can handle the market link.
							SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getPackageName() + ".promo", Context.MODE_PRIVATE).edit();
							if (editor != null) {
								editor.putLong(PREF_XNGIF_PROMO, 1);
								editor.commit();
							}
							try {
								mContext.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + "com.pellevan.XnGif")));
							} catch (ActivityNotFoundException ignored) {
							}
							dialog.dismiss();
						}
					});
					Button cancelButton = (Button)ll.findViewById(R.id.cancel);
					cancelButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getPackageName() + ".promo", Context.MODE_PRIVATE).edit();
							if (editor != null) {
								editor.putLong(PREF_XNGIF_PROMO, 1);
								editor.commit();
							}
							// Dismissing the dialog any other way writes nothing, so the promo can
							// appear again the next time this object is built.
							dialog.dismiss();
						}
					});
					dialog.setContentView(ll);
					dialog.show();
				}
			}
		}
	}

	/**
	 * Scans forward from mCurrent + 1 for the first package that is not installed and makes it
	 * current. Example: mCurrent 0, entries 1 and 2 installed, entry 3 missing, so mCurrent
	 * becomes 3 and the result is true. If every later entry is installed, mCurrent becomes
	 * mPackage.length and the result is false, and the next call wraps it back to 0.
	 */
	private boolean checkPackage() {
		if (mCurrent >= mPackage.length) mCurrent = 0;
		int i;
		for (i = mCurrent + 1; i < mPackage.length; i++) {
			if (!isAppInstalled(mContext, mPackage[i])) {
				mCurrent = i;
				break;
			}
		}
		
		// The loop only reaches i == mPackage.length when no break happened, meaning no
		// uninstalled package was found.
		if (i == mPackage.length) mCurrent = mPackage.length;
		if (mCurrent < mPackage.length) return true;
		
		return false;
	}
	
	private final int interval = 2000;
	private Handler mHandler = new Handler();
	private Runnable mRunnable = new Runnable() {
        public void run() {
        }
    };
	
	/**
	 * Fades in the adApp card and fills it with the entry at mCurrent; does nothing if mLayout or
	 * that child view is missing.
	 */
	private void displayAd() {
		if (mLayout != null) {
			View view = mLayout.findViewById(R.id.adApp);
			if (view != null) {
				Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.app_fade_in);
				view.startAnimation(anim);
			
				((ImageView)view.findViewById(R.id.adIcon)).setImageResource(mIconId[mCurrent]);
		    	((TextView)view.findViewById(R.id.adText1)).setText(mAppName[mCurrent]);
		    	((TextView)view.findViewById(R.id.adText2)).setText(mTextId[mCurrent]);
		    	
		    	anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
		    	});
			}
		}
	}
	
	/**
	 * Inflates a card with attachToRoot false and then adds it itself, so mLayout must already be
	 * non-null. Tapping the card logs "adapp_" plus the package name and opens that package's
	 * store page.
	 */
	private void addView(final Activity activity, final int index) {
		View view = activity.getLayoutInflater().inflate(R.layout.app_promo, mLayout, false);
		mLayout.addView(view);
		((ImageView)view.findViewById(R.id.adIcon)).setImageResource(mIconId[index]);
    	((TextView)view.findViewById(R.id.adText1)).setText(mAppName[index]);
    	((TextView)view.findViewById(R.id.adText2)).setText(mTextId[index]);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker easyTracker = EasyTracker.getInstance(mContext);
				easyTracker.send(MapBuilder.createEvent("UX", "adapp_" + mPackage[index], null, 1L).build());
				Uri uri = Uri.parse("market://details?id=" + mPackage[index]);
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException ignored) {
				}
			}
		};
		view.setOnClickListener(listener);
	}
	
	/**
	 * Replaces mContext with the given activity so the remote dialog is created on the caller's
	 * current screen; any exception thrown while starting the task is swallowed.
	 */
	public void showRemotePromo(Activity activity) {
		mContext = activity;
		if (!Config.isPro) {
			try {
				new PromoTask().execute();
			} catch (Exception e) {
			}
		}
	}
	
	class PromoTask extends AsyncTask<Void,Void,String> {
		/**
		 * Reads the whole remote file line by line and rejoins it with "\n". A malformed URL or
		 * any I/O failure returns "", which onPostExecute ignores.
		 */
		protected String doInBackground(Void ... params) {
			String text = "";
			try {
				URL url = new URL("http://www.promo-host.example/xnretro_android.txt");
				try (BufferedReader in = 
					new BufferedReader(new InputStreamReader(url.openStream()))) {
					String str;
					while ((str = in.readLine()) != null) {
						text += str + "\n";
					}
				}
			} catch (MalformedURLException e) {
				text = "";
			} catch (IOException e) {
				text = "";
			}
			return text;
		}
		
		protected void onPostExecute(String result) {
			String lines[] = result.split("\n");
			if (lines.length >= 5) {
				final String pref_name = lines[4];
				final String package_name = lines[3];
				final String message = lines[2];
				final String title = lines[1];
				
				// Rechecked here on the UI thread after the download, with the package name that
				// came from the remote text.
				if (Config.isPro || isAppInstalled(mContext, package_name)) return;

				SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".promo", Context.MODE_PRIVATE);
				long date_promo = prefs.getLong(pref_name, 0);
				if (date_promo == 0) {
					prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".appirater3", Context.MODE_PRIVATE);
					long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
					long millisecondsToWait = DAYS_UNTIL_PROMPT * 1000 * 60 * 60 * 24;
					if (System.currentTimeMillis() >= date_firstLaunch + millisecondsToWait) {
						
						final Dialog dialog = new Dialog(mContext);
						dialog.setTitle(title);
						LayoutInflater li = LayoutInflater.from(mContext);
						LinearLayout ll = (LinearLayout)li.inflate(R.layout.promo, null);
						
						TextView textview = (TextView)ll.findViewById(R.id.message);
						textview.setText(message);
						ll.findViewById(R.id.icon).setBackgroundResource(R.drawable.logo);
						Button downloadButton = (Button)ll.findViewById(R.id.download);
						downloadButton.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								EasyTracker easyTracker = EasyTracker.getInstance(mContext);
								// The remote preference key doubles as the analytics event action,
								// so each campaign is logged under its own name.
								easyTracker.send(MapBuilder.createEvent("UX", pref_name, null, 1L).build());
								
								SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getPackageName() + ".promo", Context.MODE_PRIVATE).edit();
								if (editor != null) {
									editor.putLong(pref_name, 1);
									editor.commit();
								}
								try {
									mContext.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("market://details?id=" + package_name)));
								} catch (ActivityNotFoundException ignored) {
								}
								dialog.dismiss();
							}
						});
						Button cancelButton = (Button)ll.findViewById(R.id.cancel);
						cancelButton.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getPackageName() + ".promo", Context.MODE_PRIVATE).edit();
								if (editor != null) {
									editor.putLong(pref_name, 1);
									editor.commit();
								}
								dialog.dismiss();
							}
						});
						dialog.setContentView(ll);
						dialog.show();
					}
				}
			}
		}
	}
}

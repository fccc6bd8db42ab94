/*
 * Checks the promotions XnRetroActivity shows: the More panel's list of apps, the GifMe dialog,
 * the rating prompt and a promo fetched over HTTP. Each test first sets the state the activity
 * reads at launch: the static Config.isPro, the "appirater3" preferences (first launch time,
 * launch count), the "promo" preferences and the installed packages. It then launches the
 * activity, often more than once, and checks the dialog left showing after the main looper runs.
 * The activity's store links are read back from the intents that Robolectric records.
 */
package com.pellevan.XnRetroBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {
	private XnRetroActivity activity;

	@Before
	public void setUp() {
		Config.isPro = false;
	}

	private void launch() {
		activity = Robolectric.buildActivity(XnRetroActivity.class).setup().get();
	}

	private void firstLaunchedHoursAgo(int hours) {
		// Moves the first launch into the past, e.g. 25 hours gives now minus 90,000,000 ms; the
		// long constant keeps the product in long arithmetic.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.pellevan.XnRetroPro.appirater3", 0).edit()
				.putLong("date_firstlaunch", System.currentTimeMillis() - hours * 3600000L).commit();
	}

	private Dialog latestShownDialog() {
		// Dialogs may be posted to the main looper, so it is run until idle before looking.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that was shown and then dismissed counts as none, so a test can tell that a
		// click closed it.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private void downloadWithAndWithoutStore(Dialog dialog) {
		// With checks on, starting an activity that nothing resolves fails as on a device without
		// a store; the dialog must still close.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		dialog.findViewById(R.id.download).performClick();
		assertFalse("closes on a device without a store", dialog.isShowing());
		// With checks off the start is recorded, and the caller reads the market intent with
		// getNextStartedActivity.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		dialog.findViewById(R.id.download).performClick();
	}

	@Test
	public void morePanelListsTheAppsAndOpensTheirStorePage() {
		launch();
		View more = (View)activity.findViewById(R.id.buttonMore);
		View panel = (View)activity.findViewById(R.id.layoutBottomPanel);
		more.performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());

		AdListView list = (AdListView)activity.findViewById(R.id.adListView);
		assertEquals(5, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("XnInstant", ((TextView)row.findViewById(R.id.adText1)).getText().toString());
		// Row 1 (XnInstant) leads to the store page of its own package.
		shadowOf(list).performItemClick(1);
		assertEquals("market://details?id=com.pellevan.XnInstant",
				shadowOf(activity).getNextStartedActivity().getDataString());

		more.performClick();
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void gifPromoShowsOnceADayAfterTheFirstLaunch() {
		launch();
		assertNull("not on the first launch", latestShownDialog());

		// Just over a day since the first launch, the next launch offers the GIF app.
		firstLaunchedHoursAgo(25);
		launch();
		Dialog dialog = latestShownDialog();
		assertEquals("New App GifMe!", shadowOf(dialog).getTitle());
		downloadWithAndWithoutStore(dialog);
		assertEquals("market://details?id=com.pellevan.XnGif", shadowOf(activity).getNextStartedActivity().getDataString());

		// The first launch time is still 25 hours back, yet the promo does not come again.
		launch();
		assertNull("never again", latestShownDialog());
	}

	@Test
	public void gifPromoNotForProNorWhenInstalled() {
		firstLaunchedHoursAgo(25);
		Config.isPro = true;
		launch();
		assertNull(latestShownDialog());

		Config.isPro = false;
		PackageInfo gif = new PackageInfo();
		gif.packageName = "com.pellevan.XnGif";
		// Once the GIF package is installed, the promo is not offered, even with Config.isPro
		// false.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gif);
		launch();
		assertNull(latestShownDialog());
	}

	@Test
	public void ratingPromptAfterEnoughDaysAndLaunches() {
		// Four days since the first launch, with a launch count of 6, is enough for the prompt.
		firstLaunchedHoursAgo(4 * 24);
		RuntimeEnvironment.getApplication().getSharedPreferences("com.pellevan.XnRetroPro.appirater3", 0).edit()
				.putLong("launch_count", 6).commit();
		launch();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate XnRetro", shadowOf(rate).getTitle());
		rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Called only to run the looper after the click.
		latestShownDialog();

		launch();
		rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("asked again after Later", rate.isShowing());
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		latestShownDialog();
		assertEquals(Config.marketLink(activity), shadowOf(activity).getNextStartedActivity().getData());
		launch();
		// No new alert dialog was built, so the latest is still the one answered with Rate.
		assertSame("never after Rate", rate, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Written by the test thread and read on the HTTP server's handler thread.
	 */
	private static volatile String promoText;

	@Test
	public void remotePromoShowsTheFetchedDialog() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/xnretro_android.txt", exchange -> {
			// Null stands for a failed fetch: 404 with no body, sent as length -1.
			byte[] body = promoText == null ? new byte[0] : promoText.getBytes("UTF-8");
			exchange.sendResponseHeaders(promoText == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		// AsyncTask work runs at once on the calling thread, so each showRemotePromo call has
		// finished its fetch before the dialog check.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			// Recorded before launch, so that the dialog checks below see only what
			// showRemotePromo shows and not the GIF promo.
			RuntimeEnvironment.getApplication().getSharedPreferences("com.pellevan.XnRetroPro.promo", 0).edit()
					.putLong("xngif_promo", 1).commit();
			firstLaunchedHoursAgo(25);
			launch();
			PromoApp promo = new PromoApp(activity);

			promoText = null;
			promo.showRemotePromo(activity);
			assertNull("fetch failed", latestShownDialog());
			// Four lines are one too few, so nothing shows.
			promoText = "v1\nTitle\nMessage\ncom.example.app\n";
			promo.showRemotePromo(activity);
			assertNull("fewer than 5 lines", latestShownDialog());

			promoText = "v1\nSummer sale\nTry our new app\ncom.example.app\nexample_promo\n";
			promo.showRemotePromo(activity);
			Dialog dialog = latestShownDialog();
			assertEquals("Summer sale", shadowOf(dialog).getTitle());
			assertEquals("Try our new app", ((TextView)dialog.findViewById(R.id.message)).getText().toString());
			downloadWithAndWithoutStore(dialog);
			assertEquals("market://details?id=com.example.app", shadowOf(activity).getNextStartedActivity().getDataString());
		} finally {
			// Stops the server even when an assertion fails, so port 80 is free again.
			server.stop(0);
		}
	}
}

/*
 * Starts XnRetroActivity with the package manager's own launch intent, then reports whether the
 * action bar shows and the visible texts of the screen and of any dialog still showing.
 */
package com.pellevan.XnRetroBase;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

// The start: launches the app as the launcher does, in Robolectric, prints what the
// main screen shows and writes a picture of it to target/main-screen.png.
// Run it with: mvn -q test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		XnRetroActivity activity = Robolectric.buildActivity(XnRetroActivity.class, intent).setup().get();
		System.out.println("Launched " + intent.getComponent().flattenToShortString()
				+ ", action bar shown: " + activity.getSupportActionBar().isShowing());
		View screen = activity.getWindow().getDecorView();
		print(screen);
		// A dialog opened during start has its own window and is not under the screen's decor
		// view, so it is printed on its own.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			print(dialog.getWindow().getDecorView());
		}

		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The target folder must already exist, or FileOutputStream throws.
		FileOutputStream out = new FileOutputStream("target/main-screen.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to target/main-screen.png");
	}

	private static void print(View view) {
		// A hidden view stops the walk, so nothing inside it is printed.
		if (view.getVisibility() != View.VISIBLE) return;
		// Only non-empty texts are printed; buttons count as well, being TextViews.
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println("  [" + ((TextView)view).getText() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i));
	}
}

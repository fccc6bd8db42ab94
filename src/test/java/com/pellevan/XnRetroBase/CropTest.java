/*
 * Runs CropImage under Robolectric with picture files written to a temporary folder. It checks the
 * result returned for a moved and resized square, for cancel and for an unreadable file, and that
 * the main screen passes the crop result on to ViewActivity.
 */
package com.pellevan.XnRetroBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CropTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private CropImage open(Uri uri) {
		return Robolectric.buildActivity(CropImage.class, new Intent().setData(uri)).setup().get();
	}

	/**
	 * One press, one move and one release, so CropView sees a single step from the press point.
	 */
	private static void drag(View view, float x, float y, float toX, float toY) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void savesTheMovedAndResizedSquareInThePicturesPixels() throws Exception {
		Uri uri = Pictures.write(tmp.newFile("landscape.png"), 400, 200);
		CropImage crop = open(uri);
		View view = (View)crop.findViewById(R.id.cropView);
		// The picture is loaded at the screen's width, 320 x 160, and shown at that size
		float top = (view.getHeight() - 160) / 2f;
		// Pressing at bitmap (160, 80) is far from the corner (240, 160), so this moves the
		// square: the step of -160 is cut to -80 and the square becomes (0, 0, 160, 160).
		drag(view, 160, top + 80, 0, top + 80);
		// Now the press at (160, 160) is on the corner: both steps are -40, the side drops to 120,
		// and at 1.25 the saved square is (0, 0, 150, 150).
		drag(view, 160, top + 160, 120, top + 120);
		((View)crop.findViewById(R.id.cropSave)).performClick();

		ShadowActivity result = shadowOf(crop);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		assertEquals(uri, result.getResultIntent().getData());
		assertEquals(new RectF(0, 0, 150, 150), result.getResultIntent().getParcelableExtra("data"));
	}

	@Test
	public void cancelAndUnreadablePicturesGiveNoCrop() throws Exception {
		CropImage crop = open(Pictures.write(tmp.newFile("picture.png"), 40, 30));
		((View)crop.findViewById(R.id.cropCancel)).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());

		// An empty file has no picture size, so loadBitmap gives null and the screen finishes with
		// RESULT_FIRST_USER.
		crop = open(Uri.fromFile(tmp.newFile("empty.png")));
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(crop).getResultCode());
	}

	@Test
	public void mainScreenHandsTheCropToTheViewScreen() throws Exception {
		XnRetroActivity main = Robolectric.buildActivity(XnRetroActivity.class).setup().get();
		Uri uri = Pictures.write(tmp.newFile("landscape.png"), 400, 200);
		ShadowActivity shadow = shadowOf(main);
		((View)main.findViewById(R.id.buttonGallery)).performClick();
		// Answering the pick with the Uri makes the main screen start the crop request, which is
		// read next.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		Intent request = shadow.getNextStartedActivity();
		RectF square = new RectF(100, 0, 300, 200);
		shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri).putExtra("data", square));
		Intent view = shadow.getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(uri.toString(), view.getStringExtra("uri"));
		// Besides the Uri string, the file path goes along as "filename".
		assertEquals(uri.getPath(), view.getStringExtra("filename"));
		assertEquals(square, view.getParcelableExtra("crop"));

		// A failed load reported by the crop screen gives the load-error toast.
		shadow.receiveResult(request, Activity.RESULT_FIRST_USER, null);
		assertEquals("Problem to load image file!", ShadowToast.getTextOfLatestToast());
	}
}

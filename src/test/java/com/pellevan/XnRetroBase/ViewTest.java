/*
 * Checks ViewActivity, which shows a picture passed by uri, file name and optional crop rectangle
 * in its intent. Tapping a thumbnail applies that effect: index 0 shows the picture as loaded, and
 * index 5 is refused unless Config.isPro is set. Menu items 1001 and 1000 save and share the shown
 * picture as JPEG in the folder named by the "folder" preference. The test pictures are colour
 * ramps, so effects and crops can be checked through pixel values.
 */
package com.pellevan.XnRetroBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ViewTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private ViewActivity activity;

	@Before
	public void setUp() {
		Config.isPro = false;
	}

	private void open(Uri uri, RectF crop) {
		Intent intent = new Intent().putExtra("uri", uri.toString()).putExtra("filename", uri.getPath());
		// A null crop is put as a null extra, which asks for no cropping.
		activity = Robolectric.buildActivity(ViewActivity.class, intent.putExtra("crop", crop)).setup().get();
	}

	private Bitmap shown() {
		return ((BitmapDrawable)((ImageView)activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
	}

	private void tap(int effect) {
		((LinearLayout)activity.findViewById(R.id.thumbnails)).getChildAt(effect).performClick();
	}

	@Test
	public void effectsChangeThePictureAndProEffectsAreRefused() throws Exception {
		open(Pictures.write(tmp.newFile("picture.png"), 120, 90), null);
		// One thumbnail per effect, 26 in all, with the original at index 0.
		assertEquals(26, ((LinearLayout)activity.findViewById(R.id.thumbnails)).getChildCount());
		Bitmap original = shown();
		assertEquals(120, original.getWidth());

		tap(3);
		Bitmap third = shown();
		assertFalse(third.sameAs(original));
		tap(4);
		Bitmap fourth = shown();
		assertFalse(fourth.sameAs(third));

		tap(5);
		// A refused effect keeps the same bitmap object, and the only cue is the toast.
		assertSame(fourth, shown());
		assertEquals(activity.getString(R.string.only_in_pro), ShadowToast.getTextOfLatestToast());
		Config.isPro = true;
		tap(5);
		assertFalse(shown().sameAs(fourth));
		tap(0);
		// Effect 0 gives back the loaded picture, not a further change of the current one.
		assertTrue(shown().sameAs(original));
	}

	@Test
	public void saveWritesTheEffectAsJpegAndShareOffersIt() throws Exception {
		Pictures.installMediaScanner();
		File folder = new File(tmp.getRoot(), "saved");
		// The "saved" folder does not exist yet, so saving must create it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("folder", folder.getPath()).commit();
		open(Pictures.write(tmp.newFile("picture.png"), 120, 90), null);
		tap(3);
		shadowOf(activity).clickMenuItem(1001);
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap written = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		assertEquals("image/jpeg", options.outMimeType);
		// Red at the centre must match within 8, which allows for JPEG loss.
		assertEquals(shown().getPixel(60, 45) >> 16 & 0xff, written.getPixel(60, 45) >> 16 & 0xff, 8);
		assertEquals(activity.getString(R.string.saved_to, saved[0].getPath()), ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(1000);
		// Sharing writes its own file first, so the folder now holds two.
		assertEquals(2, folder.listFiles().length);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);

		// The parent is a plain file, so the folder cannot be created and saving must fail with a
		// toast that names the path.
		String noFolder = new File(tmp.newFile("a-file"), "saved").getPath();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("folder", noFolder).commit();
		shadowOf(activity).clickMenuItem(1001);
		assertEquals(activity.getString(R.string.save_error, noFolder), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cropGivesTheSquareAndUnreadablePicturesClose() throws Exception {
		open(Pictures.write(tmp.newFile("landscape.png"), 400, 200), new RectF(100, 0, 300, 200));
		// Loaded at the screen's width, 320 x 160: the crop is scaled to 160 x 160 from x = 80
		Bitmap square = shown();
		assertEquals(160, square.getWidth());
		assertEquals(160, square.getHeight());
		// Column 0 of the square comes from x = 100 of the original, whose red is 100 * 255 / 400
		// = 63.
		assertEquals(100 * 255 / 400, (square.getPixel(0, 80) >> 16) & 0xff, 3);

		// An empty file cannot be decoded, so the activity finishes with a toast instead of
		// showing anything.
		open(Uri.fromFile(tmp.newFile("empty.png")), null);
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
	}
}

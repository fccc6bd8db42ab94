/*
 * Checks RetroProcess: the number and labels of its effects, that effect 0 leaves the picture as
 * it is and every other effect gives a distinct result, and that thumbnails are rounded with a
 * badge on pro-only effects. It also checks the ClaireF entry added when Config.viewIsPromoted is
 * set and the fitting done by ImageTools.loadBitmap. Config's flags are static and shared, so
 * tearDown puts them back after each test.
 */
package com.pellevan.XnRetroBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
	private final RetroProcess process = new RetroProcess(RuntimeEnvironment.getApplication());
	private final Bitmap picture = Pictures.ramp(32, 24);

	@After
	public void tearDown() {
		Config.isPro = false;
		Config.viewIsPromoted = false;
	}

	@Test
	public void eachEffectGivesItsOwnPicture() {
		assertEquals(26, process.count());
		assertEquals("None", process.getLabel(0));
		assertEquals("25", process.getLabel(25));
		assertTrue(process.processImage(0, picture).sameAs(picture));

		List<Bitmap> results = new ArrayList<Bitmap>();
		for (int i = 1; i <= 25; i++) {
			Bitmap result = process.processImage(i, picture);
			// sameAs compares size and pixels, so each result must differ from the source and from
			// every earlier result.
			assertFalse("effect " + i, result.sameAs(picture));
			for (Bitmap other : results)
				assertFalse("effect " + i + " repeats another", result.sameAs(other));
			results.add(result);
		}
	}

	@Test
	public void unknownEffectLeavesThePicture() {
		Bitmap copy = picture.copy(Bitmap.Config.ARGB_8888, true);
		// Indices outside the accepted range return a nonzero code and must leave the pixels as
		// they were.
		assertNotEquals(0, XnRetroActivity.invokeEffect(copy, 25));
		assertNotEquals(0, XnRetroActivity.invokeEffect(copy, -1));
		assertTrue(copy.sameAs(picture));
	}

	@Test
	public void thumbnailsAreRoundedAndProEffectsCarryTheBadge() {
		Bitmap small = Pictures.ramp(64, 64);
		Bitmap plain = process.processThumbnail(1, small);
		// Alpha 0 in the corner and 255 in the centre show the rounded shape; (60, 60) is where
		// the badge colour would be.
		assertEquals(0, plain.getPixel(0, 0) >>> 24);
		assertEquals(0xff, plain.getPixel(32, 32) >>> 24);
		assertNotEquals(0xffe53935, plain.getPixel(60, 60));
		// An immutable copy checks that processThumbnail neither recycles nor changes the caller's
		// bitmap.
		Bitmap still = small.copy(Bitmap.Config.ARGB_8888, false);
		process.processThumbnail(1, still);
		assertTrue("the caller's picture stays", !still.isRecycled() && still.sameAs(small));

		assertEquals(0xffe53935, process.processThumbnail(5, small).getPixel(60, 60));
		Config.isPro = true;
		assertNotEquals(0xffe53935, process.processThumbnail(5, small).getPixel(60, 60));
	}

	@Test
	public void promotedClaireFBlendsTheColourMap() {
		Config.viewIsPromoted = true;
		// Promotion adds one effect at index 1, so the numbered labels shift up by one.
		assertEquals(27, process.count());
		assertEquals("ClaireF", process.getLabel(1));
		assertEquals("1", process.getLabel(2));
		assertFalse(process.processImage(1, picture).sameAs(picture));

		Bitmap copy = picture.copy(Bitmap.Config.ARGB_8888, true);
		assertEquals(0, XnRetroActivity.invokeEffectClaireF(copy, 0, 0, 40, null));
		assertTrue("no blur, no sharpening, no colour map", copy.sameAs(picture));
	}

	@Test
	public void loadBitmapFitsTheLimitsAndRefusesNonPictures() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Pictures.ramp(200, 100).compress(Bitmap.CompressFormat.PNG, 100, png);
		// 200 x 100 fitted into 50 x 50 keeps the 2:1 shape at 50 x 25.
		Bitmap fitted = ImageTools.loadBitmap(new ByteArrayInputStream(png.toByteArray()), 50, 50);
		assertEquals(50, fitted.getWidth());
		assertEquals(25, fitted.getHeight());
		assertEquals(200, ImageTools.loadBitmap(new ByteArrayInputStream(png.toByteArray()), -1, -1).getWidth());
		assertNull(ImageTools.loadBitmap(new ByteArrayInputStream("text".getBytes()), -1, -1));
	}
}

/*
 * Decodes a picture from a stream in two passes, first for its size and then for its pixels,
 * sampling down by a power of two before an exact resize.
 */
package com.pellevan.XnRetroBase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageTools {
	// Decodes a picture, scaled down to fit inside maxWidth x maxHeight (-1: no limit); null if it is no picture
	public static Bitmap loadBitmap(InputStream in, int maxWidth, int maxHeight) throws IOException {
		return loadBitmap(in, maxWidth, maxHeight, new BitmapFactory.Options());
	}

	// The same, and bounds gets the picture's own size (outWidth, outHeight)
	public static Bitmap loadBitmap(InputStream in, int maxWidth, int maxHeight, BitmapFactory.Options bounds) throws IOException {
		// The whole stream is kept in memory because it is decoded twice and a stream cannot be
		// read again.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[16384];
		for (int n; (n = in.read(chunk)) > 0; )
			buffer.write(chunk, 0, n);
		in.close();
		byte[] data = buffer.toByteArray();

		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		int width = bounds.outWidth, height = bounds.outHeight;
		if (width <= 0 || height <= 0) return null;

		float scale = 1;
		if (maxWidth > 0) scale = Math.min(scale, (float)maxWidth / width);
		if (maxHeight > 0) scale = Math.min(scale, (float)maxHeight / height);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// For 200 x 100 into 50 x 50, scale is 0.25 and inSampleSize goes 1, 2, 4, so the decode
		// is near 50 x 25 before the exact resize.
		options.inSampleSize = 1;
		while (options.inSampleSize * 2 * scale <= 1) options.inSampleSize *= 2;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null || scale == 1) return bitmap;

		Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
				Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
		// createScaledBitmap may hand back the same bitmap when the size already fits, so the
		// source is recycled only if a new one was made.
		if (scaled != bitmap) bitmap.recycle();
		return scaled;
	}
}

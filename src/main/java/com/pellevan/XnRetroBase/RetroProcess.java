/*
 * Adapts the native retro effects to the ImageProcess interface: count gives the number of slots,
 * getLabel names them, and both process methods map a slot to an effect. Slot 0 means no effect.
 * When Config.viewIsPromoted is set, slot 1 is the asset-based effect and the remaining slots
 * shift by one, so in both modes the last slot reaches effect 24. Thumbnails are also clipped to
 * rounded corners and may carry a pro badge.
 */
package com.pellevan.XnRetroBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class RetroProcess implements ImageProcess {
	
	private Context mContext = null;
	
	RetroProcess(Context context) {
		mContext = context;
	}
	
	@Override
	public int count() {
		// one extra slot for the promoted ClaireF effect
		if (Config.viewIsPromoted) return 27;
		return 26;
	}

	@Override
	public String getLabel(int i) {
		if (i == 0) return "None";
		
		if (Config.viewIsPromoted) {
			if (i == 1) return "ClaireF";
			// With the promoted slot at 1, the numbering shifts down one, so slot 2 is labelled
			// "1", the same as slot 1 without promotion.
			return "" + (i - 1);
		}
		return "" + (i);
	}
	
	public static boolean onlyInPro(int i) {
		// Applies only to free builds without promotion, and tests the raw slot index.
		return (!Config.isPro && !Config.viewIsPromoted) && (i == 14 || i == 18 || i == 5 || i == 6);
	}
	
	@Override
	public Bitmap processThumbnail(int i, Bitmap image) {
		Bitmap mutableBitmap;
		try {
			// If the copy fails, even through OutOfMemoryError, the original image is returned
			// without any effect or rounding.
			mutableBitmap = image.copy(Bitmap.Config.ARGB_8888, true);
		} catch (java.lang.OutOfMemoryError e1) {
			return image;
		} catch (Exception e2) {
			return image;
		}
		if (i > 0) {
			if (Config.viewIsPromoted) {
				if (i == 1) {
					XnRetroActivity.effectClaireF(mutableBitmap, mContext.getAssets());
				} else {
					XnRetroActivity.invokeEffect(mutableBitmap, i - 2);
				}
			} else {
				XnRetroActivity.invokeEffect(mutableBitmap, i - 1);
			}
		}
		
		Bitmap output = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, image.getWidth(), image.getHeight());
		final RectF rectF = new RectF(rect);
		// Integer division happens first, then a floor of 4: a 100-pixel width gives 6, a 48-pixel
		// width gives 3, which is raised to 4.
		float roundPx = image.getWidth() / 16;
		if (roundPx < 4) {
			roundPx = 4;
		}
		
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the effect bitmap only where the grey rounded rectangle was drawn, which
		// clips the corners.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(mutableBitmap, rect, rect, paint);
		// The working copy is recycled once it has been drawn into output and must not be used
		// afterwards.
		mutableBitmap.recycle();
		
		if (onlyInPro(i) && output != null) {
			try {
				Bitmap proIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pro);
				Canvas c = new Canvas(output);
				Paint iconPaint = new Paint();
				iconPaint.setAntiAlias(true);
				iconPaint.setFilterBitmap(true);
				int osize = Math.min(output.getWidth(), output.getHeight()); 
				// The badge fills a square whose side is the shorter edge, anchored at the
				// bottom-right: for 120x80 the square is (40, 0, 120, 80).
				Rect dest = new Rect(output.getWidth() - osize, output.getHeight() - osize, output.getWidth(), output.getHeight()); 
				c.drawBitmap(proIcon, null, dest, iconPaint);
			} catch (Exception e) {
				e.getMessage();
			}
		}
		
		return output;
	}
	
	@Override
	public Bitmap processImage(int i, Bitmap image) {
		// Unlike processThumbnail, this method has no OutOfMemoryError handling and applies no
		// rounding or badge; the caller gets the effected copy.
		Bitmap mutableBitmap = image.copy(Bitmap.Config.ARGB_8888, true);
		if (i > 0) {
			if (Config.viewIsPromoted) {
				if (i == 1) {
					XnRetroActivity.effectClaireF(mutableBitmap, mContext.getAssets());
				} else {
					XnRetroActivity.invokeEffect(mutableBitmap, i - 2);
				}
			} else {
				XnRetroActivity.invokeEffect(mutableBitmap, i - 1);
			}
		}
		return mutableBitmap;
	}
}

/*
 * Loads the picture named by the intent's data, fitted to the screen, and lets the user place a
 * square over it in CropView. Save returns the same Uri with the square, Cancel returns
 * RESULT_CANCELED, and a picture that cannot be loaded ends the screen at once with
 * RESULT_FIRST_USER. CropView keeps the square in pixels of the loaded bitmap and multiplies it by
 * the ratio of full size to loaded size only when the result is read.
 */
package com.pellevan.XnRetroBase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

// Square crop: returns the selection as a RectF ("data") in the picture's own pixels
public class CropImage extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop);
		final CropView cropView = (CropView)findViewById(R.id.cropView);

		Bitmap picture = null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		try {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			picture = ImageTools.loadBitmap(getContentResolver().openInputStream(getIntent().getData()),
					metrics.widthPixels, metrics.heightPixels, bounds);
		} catch (Exception e) {
		}
		// Any failure to open or decode, including a missing data Uri, leaves picture null and
		// ends here.
		if (picture == null) {
			setResult(RESULT_FIRST_USER);
			finish();
			return;
		}
		// bounds holds the full size after loadBitmap, so a 400 x 200 picture loaded at 320 x 160
		// gives a scale of 1.25.
		cropView.setPicture(picture, (float)bounds.outWidth / picture.getWidth());

		findViewById(R.id.cropSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().setData(getIntent().getData())
						.putExtra("data", cropView.getSelection()));
				finish();
			}
		});
		findViewById(R.id.cropCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	public static class CropView extends View
	{
		private static final float MIN_SIZE = 16;
		private Bitmap mPicture;
		private float mPictureScale;
		private final RectF mSelection = new RectF();
		private final RectF mShown = new RectF();
		private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private final Paint mShade = new Paint();
		private final Paint mFrame = new Paint();
		/**
		 * Last touch position in bitmap pixels; each move or resize uses the step from it.
		 */
		private float mLastX, mLastY;
		private boolean mResizing;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mShade.setColor(0x99000000);
			mFrame.setColor(0xffff8800);
			mFrame.setStyle(Paint.Style.STROKE);
			mFrame.setStrokeWidth(4);
		}

		// pictureScale: the picture's own pixels per pixel of the loaded bitmap
		void setPicture(Bitmap picture, float pictureScale) {
			mPicture = picture;
			mPictureScale = pictureScale;
			// The start is the largest centred square: 320 x 160 gives side 160 and (80, 0, 240,
			// 160).
			float side = Math.min(picture.getWidth(), picture.getHeight());
			mSelection.set(0, 0, side, side);
			mSelection.offset((picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2);
			invalidate();
		}

		/**
		 * Returns a new rectangle in the full picture's pixels, so (80, 0, 240, 160) at scale 1.25
		 * becomes (100, 0, 300, 200).
		 */
		RectF getSelection() {
			return new RectF(mSelection.left * mPictureScale, mSelection.top * mPictureScale,
					mSelection.right * mPictureScale, mSelection.bottom * mPictureScale);
		}

		// Screen pixels per bitmap pixel, the picture fitted and centred in the view
		private float viewScale() {
			float scale = Math.min((float)getWidth() / mPicture.getWidth(), (float)getHeight() / mPicture.getHeight());
			float left = (getWidth() - mPicture.getWidth() * scale) / 2;
			float top = (getHeight() - mPicture.getHeight() * scale) / 2;
			// mShown is set as a side effect, so onDraw and onTouchEvent call this before they
			// read it.
			mShown.set(left, top, left + mPicture.getWidth() * scale, top + mPicture.getHeight() * scale);
			return scale;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mPicture == null) return;
			float scale = viewScale();
			canvas.drawBitmap(mPicture, null, mShown, mPaint);
			RectF sel = new RectF(mShown.left + mSelection.left * scale, mShown.top + mSelection.top * scale,
					mShown.left + mSelection.right * scale, mShown.top + mSelection.bottom * scale);
			// Four bands shade everything outside the square: the bands above and below span the
			// full width, the side bands only its height, so no area is darkened twice.
			canvas.drawRect(mShown.left, mShown.top, mShown.right, sel.top, mShade);
			canvas.drawRect(mShown.left, sel.bottom, mShown.right, mShown.bottom, mShade);
			canvas.drawRect(mShown.left, sel.top, sel.left, sel.bottom, mShade);
			canvas.drawRect(sel.right, sel.top, mShown.right, sel.bottom, mShade);
			canvas.drawRect(sel, mFrame);
			canvas.drawCircle(sel.right, sel.bottom, 12, mFrame);
		}

		// A drag near the lower right corner resizes the square, any other drag moves it
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (mPicture == null) return false;
			float scale = viewScale();
			// Touch points are turned into bitmap pixels, so the clamps below use the bitmap's own
			// size.
			float x = (event.getX() - mShown.left) / scale, y = (event.getY() - mShown.top) / scale;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The grip is 40 screen pixels around the corner, whatever the zoom.
				float grip = 40 / scale;
				mResizing = Math.abs(x - mSelection.right) < grip && Math.abs(y - mSelection.bottom) < grip;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (mResizing) {
					float max = Math.min(mPicture.getWidth() - mSelection.left, mPicture.getHeight() - mSelection.top);
					// The side grows by the mean of the x and y steps, which keeps the selection
					// square.
					float side = mSelection.width() + ((x - mLastX) + (y - mLastY)) / 2;
					// The side is clamped to [16, max] but never goes above max, so at the
					// picture's edge a square smaller than 16 is allowed.
					side = Math.max(Math.min(MIN_SIZE, max), Math.min(max, side));
					mSelection.right = mSelection.left + side;
					mSelection.bottom = mSelection.top + side;
				} else {
					// Each step is cut so the square stays inside the bitmap: from left 80, a step
					// of -160 moves it only by -80.
					float dx = Math.max(-mSelection.left, Math.min(mPicture.getWidth() - mSelection.right, x - mLastX));
					float dy = Math.max(-mSelection.top, Math.min(mPicture.getHeight() - mSelection.bottom, y - mLastY));
					mSelection.offset(dx, dy);
				}
				invalidate();
			}
			// These are updated on every event, ACTION_DOWN included, so the first move measures
			// from the press point.
			mLastX = x;
			mLastY = y;
			return true;
		}
	}
}

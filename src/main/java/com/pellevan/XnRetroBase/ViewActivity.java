/*
 * Loads the picture named by the "uri" extra, cut to the optional "crop" rectangle, and shows it
 * through effect 0. It also builds a row of labelled effect thumbnails from a small centred square
 * copy. A thumbnail tap renders that effect at full size into mShown unless RetroProcess marks it
 * as pro-only. Save and Share both write mShown as a JPEG into the folder setting, and Share then
 * offers that file to other apps.
 */
package com.pellevan.XnRetroBase;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;

// Shows the picture with the retro effects of RetroProcess, and saves or shares the result
public class ViewActivity extends SherlockActivity
{
	private static final int ITEM_ID_SHARE = 1000;
	private static final int ITEM_ID_SAVE = 1001;

	private ImageProcess mProcess;
	private Bitmap mOriginal = null;
	private Bitmap mShown = null;
	private ImageView mImageView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme must be set before super.onCreate and setContentView for the layout to use it.
		setTheme(R.style.Theme_Myapp);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view);
		mImageView = (ImageView)findViewById(R.id.imageView);

		mOriginal = loadPicture();
		if (mOriginal == null) {
			Helper.showMessage(this, getString(R.string.load_error));
			finish();
			// Returning here keeps the rest of onCreate from working on a null picture.
			return;
		}
		mProcess = new RetroProcess(this);
		showEffect(0);

		// Effect thumbnails from a small square copy of the picture
		int size = getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
		int side = Math.min(mOriginal.getWidth(), mOriginal.getHeight());
		Bitmap square = Bitmap.createBitmap(mOriginal, (mOriginal.getWidth() - side) / 2,
				(mOriginal.getHeight() - side) / 2, side, side);
		Bitmap small = Bitmap.createScaledBitmap(square, size, size, true);

		LinearLayout row = (LinearLayout)findViewById(R.id.thumbnails);
		for (int i = 0; i < mProcess.count(); i++) {
			// A final copy of the index for the click listener, since i changes.
			final int effect = i;
			TextView thumbnail = new TextView(this);
			thumbnail.setText(mProcess.getLabel(i));
			thumbnail.setGravity(Gravity.CENTER);
			thumbnail.setPadding(4, 4, 4, 4);
			// The processed thumbnail is drawn above the label text.
			thumbnail.setCompoundDrawablesWithIntrinsicBounds(null,
					new BitmapDrawable(getResources(), mProcess.processThumbnail(i, small)), null, null);
			thumbnail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showEffect(effect);
				}
			});
			row.addView(thumbnail);
		}
	}

	private Bitmap loadPicture()
	{
		try {
			Uri uri = Uri.parse(getIntent().getStringExtra("uri"));
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			Bitmap picture = ImageTools.loadBitmap(getContentResolver().openInputStream(uri),
					metrics.widthPixels, metrics.heightPixels, bounds);
			RectF crop = getIntent().getParcelableExtra("crop");
			if (picture == null || crop == null || crop.isEmpty())
				return picture;

			// The crop is in the picture's own pixels: scale it to the loaded picture
			float scale = (float)picture.getWidth() / bounds.outWidth;
			// Worked example: a 400 x 200 picture loaded at 320 x 160 gives 0.8, so the crop (100,
			// 0, 300, 200) becomes (80, 0, 240, 160), a 160 x 160 bitmap.
			int left = Math.max(0, Math.round(crop.left * scale));
			int top = Math.max(0, Math.round(crop.top * scale));
			int right = Math.min(picture.getWidth(), Math.round(crop.right * scale));
			int bottom = Math.min(picture.getHeight(), Math.round(crop.bottom * scale));
			// The edges are clamped to the bitmap, and width and height are kept at least 1,
			// because createBitmap refuses zero sizes.
			return Bitmap.createBitmap(picture, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
		} catch (Exception e) {
			// Any failure, such as an unreadable stream, is reported as null.
			return null;
		}
	}

	private void showEffect(int i)
	{
		// A pro-only effect keeps the picture shown so far, and only a message appears.
		if (RetroProcess.onlyInPro(i)) {
			Helper.showMessage(this, getString(R.string.only_in_pro));
			return;
		}
		mShown = mProcess.processImage(i, mOriginal);
		mImageView.setImageBitmap(mShown);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ITEM_ID_SAVE, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, ITEM_ID_SHARE, 0, R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != ITEM_ID_SAVE && item.getItemId() != ITEM_ID_SHARE)
			return super.onOptionsItemSelected(item);

		// Both items save first, and Share goes on only when the file was written.
		File file = savePicture();
		if (file != null && item.getItemId() == ITEM_ID_SHARE) {
			// The saved file's Uri is the shared stream, offered through a chooser.
			Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
					.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(Intent.createChooser(share, getString(R.string.share)));
		}
		return true;
	}

	private File savePicture()
	{
		String defaultLoc = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).getAbsolutePath();
		// The "folder" setting wins; without it the public Pictures directory is used.
		String path = PreferenceManager.getDefaultSharedPreferences(this).getString("folder", defaultLoc);
		File file = Helper.getOutputMediaFile(path);
		try {
			// A null file from Helper makes this constructor throw, which also ends in the error
			// message.
			FileOutputStream out = new FileOutputStream(file);
			mShown.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			Helper.showMessage(this, getString(R.string.saved_to, file.getPath()));
			return file;
		} catch (Exception e) {
			Helper.showMessage(this, getString(R.string.save_error, path));
			return null;
		}
	}
}

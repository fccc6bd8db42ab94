/*
 * A numbered set of image effects, each with a label and thumbnail and full-size renderings.
 */
package com.pellevan.XnRetroBase;

import android.graphics.Bitmap;

public interface ImageProcess {
	int count();
	String getLabel(int i);
	Bitmap processThumbnail(int i, Bitmap image);
	Bitmap processImage(int i, Bitmap image);
}

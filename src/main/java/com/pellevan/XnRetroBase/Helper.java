/*
 * Picks a free JPEG name in a folder, making the folder if needed, and shows long toasts.
 */
package com.pellevan.XnRetroBase;

import android.content.Context;
import android.widget.Toast;

import java.io.File;

public class Helper {
	public static File getOutputMediaFile(String folder) {
		File dir = new File(folder);
		if (!dir.isDirectory() && !dir.mkdirs()) return null;
		String name = "XnRetro_" + System.currentTimeMillis();
		File file = new File(dir, name + ".jpg");
		// This only chooses a name and creates no file: if XnRetro_<millis>.jpg exists, _1, _2 and
		// so on are tried.
		for (int i = 1; file.exists(); i++)
			file = new File(dir, name + "_" + i + ".jpg");
		return file;
	}

	public static void showMessage(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}

package com.ZalteZa.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	/**
	 * Scales the image at path so that neither side exceeds max pixels, writes it as a JPEG beside
	 * the original and returns the new file's path; an unreadable image gives path back.
	 */
	public static String zoomImage(String path, int max) {
		Bitmap source = BitmapFactory.decodeFile(path);
		if (source == null) {
			return path;
		}
		float scale = Math.min(1f, (float) max / Math.max(source.getWidth(), source.getHeight()));
		Bitmap zoomed = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
				Math.max(1, Math.round(source.getHeight() * scale)), true);
		File original = new File(path);
		File out = new File(original.getParentFile(), "zoom_" + original.getName());
		try {
			FileOutputStream stream = new FileOutputStream(out);
			zoomed.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return path;
		}
		return out.getPath();
	}
}

/*
 * Reads and writes image files. URL-keyed cache files live under "shop/images" on external
 * storage, and getBitmap returns null when nothing is cached yet. decodeFile scales a file down to
 * roughly a target size by reading its bounds first. saveFile streams any InputStream into a file,
 * so cached images and picked images go through the same copy.
 */
package com.valretor.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	private static File getFile(String imgUrl) {
		// mkdirs is called on every lookup, so the directory exists before any save.
		File dir = new File(Environment.getExternalStorageDirectory(), "shop/images");
		dir.mkdirs();
		// The file name is the decimal hash code of the URL string, so the same URL always maps to
		// the same file.
		return new File(dir, String.valueOf(imgUrl.hashCode()));
	}

	public static Bitmap getBitmap(String imgUrl, int w, int h) {
		File file = getFile(imgUrl);
		return file.exists() ? decodeFile(file, w, h) : null;
	}

	public static void saveBitmap(InputStream is, String imgUrl) {
		saveFile(is, getFile(imgUrl));
	}

	public static Bitmap makeBitmap(InputStream is) {
		return BitmapFactory.decodeStream(is);
	}

	public static Bitmap decodeFile(File file, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only outWidth and outHeight and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		// For example, a 1600x1200 file with w=h=200 gives min(8, 6) = 6. A target larger than the
		// image gives 0, which is raised to 1.
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / w, opts.outHeight / h));
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

	/**
	 * Copies in 4096-byte chunks and closes both streams. An IOException is only printed, so
	 * callers cannot tell a failed copy from a good one.
	 */
	public static void saveFile(InputStream is, File file) {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

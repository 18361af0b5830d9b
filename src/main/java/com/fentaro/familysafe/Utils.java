package com.fentaro.familysafe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Utils {

	public static Drawable drawable_from_url(String url, String srcName) throws IOException {
		InputStream is = new URL(url).openStream();
		try {
			return Drawable.createFromStream(is, srcName);
		} finally {
			is.close();
		}
	}

	/**
	 * A BitmapDrawable's own bitmap; any other drawable is drawn on a canvas of its intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * "yyyyMMddHHmmss" given back as "dd/MM/yyyy HH:mm:ss".
	 */
	public static String Compact2LegibleDateFormat(String date) {
		return date.substring(6, 8) + "/" + date.substring(4, 6) + "/" + date.substring(0, 4) + " "
				+ date.substring(8, 10) + ":" + date.substring(10, 12) + ":" + date.substring(12, 14);
	}
}

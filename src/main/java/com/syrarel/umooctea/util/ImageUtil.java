package com.syrarel.umooctea.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class ImageUtil {

	/**
	 * A width x height copy of bitmap inside a frame of outlineWidth pixels in the given color.
	 */
	public static Bitmap getOutlineBitmap(int width, int height, int outlineWidth, int color, Bitmap bitmap) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(color);
		canvas.drawBitmap(bitmap, null, new Rect(outlineWidth, outlineWidth, width - outlineWidth,
				height - outlineWidth), null);
		return result;
	}
}

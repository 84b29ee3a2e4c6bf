/*
 * Produces app icons for display: icons are flattened to bitmaps, scaled to the platform app-icon
 * size or turned gray, and wrapped back as drawables. loadAppIcon drives the usual path, going
 * through resizeAppIcon and drawableToBitmap, and falls back to the platform default icon. The
 * default icon and the icon size are cached in static fields the first time they are asked for, so
 * later calls reuse the values from the first Resources passed in.
 */
package com.valdaza.apps.ui.helper;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImageHelper {
	
	/**
	 * -1 marks "not yet read"; getAppIconSize replaces it with the dimension in pixels on first
	 * use.
	 */
	private static int sAppIconSize = -1;
	private static Drawable sDefaultAppIcon = null;

	public static Bitmap toGrayscale(Bitmap bmp) {
		int width, height;
		height = bmp.getHeight();
		width = bmp.getWidth();

		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, bmp.getConfig());
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// A saturation of 0 maps each pixel to its luminance, keeping alpha, so the copy has the
		// same size and config but no color.
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmp, 0, 0, paint);
		return bmpGrayscale;
	}

	public static Drawable toGrayscale(Resources resources, Bitmap bmp) {
		return new BitmapDrawable(resources, toGrayscale(bmp));
	}

	public static Drawable toGrayscale(Resources resources, Drawable icon) {
		Bitmap bitmap = drawableToBitmap(icon);
		// When the drawable can't be flattened, the result is a BitmapDrawable holding no bitmap
		// rather than null.
		return new BitmapDrawable(resources, bitmap != null ? toGrayscale(bitmap) : null);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable != null) {
			if (drawable instanceof BitmapDrawable)
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			else {
				int height = drawable.getIntrinsicHeight();
				int width = drawable.getIntrinsicWidth();
				// Drawables with no intrinsic size report -1 or 0 here; they yield null, since no
				// bitmap can be sized for them.
				if (width > 0 && height > 0) {
					bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					// Bounds must match the canvas or the drawable paints at its old bounds,
					// possibly clipped or empty.
					drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					drawable.draw(canvas);
				}
			}
		}
		return bitmap;
	}

	public static Drawable getDefaultAppIcon(Resources resources) {
		if (sDefaultAppIcon == null)
			sDefaultAppIcon = resources.getDrawable(android.R.drawable.sym_def_app_icon);
		return sDefaultAppIcon;
	}

	public static int getAppIconSize(Resources resources) {
		if (sAppIconSize == -1) {
			sAppIconSize = (int) resources.getDimension(android.R.dimen.app_icon_size);
		}
		return sAppIconSize;
	}

	public static Drawable resizeAppIcon(Resources resources, Drawable drawable) {
		// A missing icon becomes the cached default icon, which is returned without scaling.
		if (drawable == null)
			drawable = getDefaultAppIcon(resources);
		else {
			Bitmap orgBitmap = drawableToBitmap(drawable);
			if (orgBitmap != null) {
				int size = getAppIconSize(resources);
				// Scaled to a square of the app-icon size without filtering; an icon that can't be
				// flattened is returned unchanged.
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(orgBitmap, size, size, false);
				drawable = new BitmapDrawable(resources, scaledBitmap);
			}
		}
		return drawable;
	}

	public static Drawable loadAppIcon(Resources resources, PackageManager pm, ApplicationInfo applicationInfo) {
		Drawable drawable;
		try {
			drawable = resizeAppIcon(resources, applicationInfo.loadIcon(pm));
		} catch (OutOfMemoryError e) {
			drawable = getDefaultAppIcon(resources);
		}
		return drawable;
	}
	
}

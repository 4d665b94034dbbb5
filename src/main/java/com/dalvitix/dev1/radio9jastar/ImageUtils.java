/*
 * Decodes an image resource into a bitmap and sets it on the given ImageView; a static helper that
 * keeps no state.
 */
package com.dalvitix.dev1.radio9jastar;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public final class ImageUtils {
	private ImageUtils() {
	}

	public static void setImage(ImageView imageView, Resources resources, int imageResId) {
		imageView.setImageBitmap(BitmapFactory.decodeResource(resources, imageResId));
	}
}

/*
 * Common contract for image sources giving a still bitmap, an animated movie or a backing file.
 */
package com.cybetec.util.image;

import android.graphics.Bitmap;

import java.io.File;

public abstract class BitmapLoader {
	public abstract boolean	isMovie();
	public abstract Bitmap	getBitmap(int outWidth, int maxHeight, int resizeMode, int roundRadius);
	public abstract MovieBody getMovie();
	public abstract File	getFile();
}

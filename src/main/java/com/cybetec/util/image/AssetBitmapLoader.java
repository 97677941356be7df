/*
 * Reads an image from the app's asset folder by relative path. A path ending in .gif or .GIF is
 * reported as a movie. Decode failures and out-of-memory errors are caught and give null.
 */
package com.cybetec.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;

import com.cybetec.util.LogSystem;

import java.io.File;
import java.io.InputStream;

public class AssetBitmapLoader extends BitmapLoader {
	private Context mContext;
	private String mPath;
	
	public AssetBitmapLoader(Context context, String path) {
		mContext = context;
		mPath = path;
	}
	
	@Override
	public boolean isMovie() {
		return mPath.endsWith(".gif") || mPath.endsWith(".GIF");
	}
	
	@Override
	public Bitmap getBitmap(int outWidth, int maxHeight, int resizeMode, int roundRadius) {
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(mContext.getAssets().open(mPath));
			
			if (bitmap != null && roundRadius > 0) {
				return BitmapUtils.resizeBitmap(bitmap, outWidth, maxHeight, resizeMode, roundRadius);
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + mPath);
		}
		
		return null;
	}
	
	@Override
	public MovieBody getMovie() {
		try {
			// The stream is not closed here. When decoding succeeds it is handed to MovieBody, and
			// closing it is left to MovieBody.destroy.
			InputStream stream = mContext.getAssets().open(mPath);
			Movie movie = Movie.decodeStream(stream);
			return movie != null ? new MovieBody(movie, stream) : null;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + mPath);
		}
		
		return null;
	}
	
	@Override
	public File getFile() {
		return null;
	}
}

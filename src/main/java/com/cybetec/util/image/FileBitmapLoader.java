/*
 * Reads an image from a File on disk. Still images are decoded with a power-of-two sample size for
 * resize modes 0, 1 and 2. Files ending in .gif or .GIF are reported as movies and read whole into
 * memory. Decode failures and out-of-memory errors give null.
 */
package com.cybetec.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;

import com.cybetec.util.LogSystem;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class FileBitmapLoader extends BitmapLoader {
	private File mFile;
	
	public FileBitmapLoader(File file) {
		mFile = file;
	}
	
	@Override
	public boolean isMovie() {
		return mFile.getName().endsWith(".gif") || mFile.getName().endsWith(".GIF");
	}
	
	@Override
	public Bitmap getBitmap(int outWidth, int maxHeight, int resizeMode, int roundRadius) {
		try {
			// Each bitmap load sets the file's modification time to now. getMovie does not.
			mFile.setLastModified(System.currentTimeMillis());
			BitmapFactory.Options opts = new BitmapFactory.Options();
            // Only resize modes 0, 1 and 2 get a bounds pass and sampling. Any other mode decodes
            // at full resolution.
            if (resizeMode == 1 || resizeMode == 2 || resizeMode == 0) {
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mFile.getPath(), opts);
                opts.inSampleSize = BitmapUtils.calculateInSampleSize(opts, outWidth, maxHeight);
                opts.inJustDecodeBounds = false;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(mFile.getPath(), opts);
            
            // Without rounding, the sampled bitmap is returned as decoded. Since sampling only
            // divides by powers of two, it can be larger than outWidth by maxHeight.
            if (bitmap != null && roundRadius > 0) {
				return BitmapUtils.resizeBitmap(bitmap, outWidth, maxHeight, resizeMode, roundRadius);
			}
            return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + mFile.getPath());
		}
		
		return null;
	}

	@Override
	public MovieBody getMovie() {
		try {
			// The whole file is read into memory, and MovieBody keeps the buffer until destroy
			// drops it.
			byte[] buffer = FileUtils.readFileToByteArray(mFile);
			Movie movie = Movie.decodeByteArray(buffer, 0, buffer.length);
			return movie != null ? new MovieBody(movie, buffer) : null;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + mFile.getPath());
		}
		
		return null;
	}
	
	@Override
	public File getFile() {
		return mFile;
	}
}

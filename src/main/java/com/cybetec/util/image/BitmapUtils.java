/*
 * Static helpers that decode images from file paths, content URIs, videos and assets. The decoders
 * mostly follow the same order: a bounds-only decode to read the size, a sample size chosen from
 * that size, the real decode, then resizing, corner rounding and rotation. Rotation comes from
 * EXIF or the MediaStore orientation column. The class also encodes bitmaps to Base64, saves them
 * to files and builds them from views or raw pixel buffers. Most decoders catch exceptions and
 * OutOfMemoryError and return null.
 */
package com.cybetec.util.image;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import com.cybetec.util.FileUtils;
import com.cybetec.util.LogSystem;
import com.cybetec.util.device.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class BitmapUtils {
	/**
	 * Returns a bitmap whose longest edge is at most maxSize, turned upright according to the
	 * file's EXIF orientation.
	 */
	public static Bitmap getImageBitmapForUpload(String path, int maxSize) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(path, options);
			int maxEdge = Math.max(options.outWidth, options.outHeight);
			boolean needNarrow = maxEdge > maxSize;
			
			// The sample size is the ratio of edges. For example, maxEdge 4000 and maxSize 1000
			// give inSampleSize 4.
			options.inSampleSize = needNarrow ? Math.round(maxEdge / maxSize) : 1;
			options.inJustDecodeBounds = false;
			
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			
			// After sampling, the bitmap is scaled exactly so that its longer edge equals maxSize
			// and the aspect ratio is kept. For example, a decoded 3000x2000 with maxSize 1000
			// becomes 1000x666.
			if (bitmap != null && needNarrow) {
				int width = bitmap.getWidth();  
				int height = bitmap.getHeight();
				int newH, newW;
			    if (width > height) {
			    	newW = maxSize;
			        newH = (height * newW) / width;
			    } else {
			    	newH = maxSize;
			        newW = (width * newH) / height;
			    }
				
				bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
			}
			
			// Rotation comes last, so for 90 or 270 degrees the returned width and height are
			// swapped relative to the scaled bitmap.
			return applyRotation(bitmap, getImageRotationFromExif(path));
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + path);
		}
		
		return null;
	}
	
	public static Bitmap getPhotoZoomImageBitmap(Context context, Uri imageUri, int roundRadius) {
		try {
	        int rotation = getImageRotation(context, imageUri);
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        InputStream istr = context.getContentResolver().openInputStream(imageUri);
	        BitmapFactory.decodeStream(istr, null, options);
	        istr.close();
	        // Estimates bytes at 4 per pixel. The estimate is doubled when a rotation follows,
	        // because applyRotation allocates a second bitmap of the same size.
	        float nec = options.outWidth * options.outHeight * 4;
	        nec = rotation != 0 ? nec * 2 : nec;
	        // Budget is 80% of the value DeviceUtils.getAvailableMemory returns. max becomes the
	        // scale factor, at most 1, that fits the estimate into it.
	        float fit = (long) (DeviceUtils.getAvailableMemory(context) * 0.8f);
	        float max = nec > fit ? fit / nec : 1.0f;
	        float lmax = Math.max(options.outWidth, options.outHeight);
	        // Also caps the longest edge at 2000. For example, a 4000x3000 image that fits in
	        // memory gets max 0.5 and a 2000x1500 target, for which calculateInSampleSize returns
	        // 2.
	        max = max * lmax > 2000 ? 2000 / lmax : max;
	        // When no shrinking is needed, inSampleSize keeps its default and the full image is
	        // decoded.
	        if (max != 1.0f) {
	            options.inSampleSize = calculateInSampleSize(options, (int) (max * options.outWidth), (int) (max * options.outHeight));
	        }
	        options.inJustDecodeBounds = false;
	        // The first decode consumed the stream, so the URI is opened again for the real
	        // decode.
	        istr = context.getContentResolver().openInputStream(imageUri);
	        Bitmap bitmap = BitmapFactory.decodeStream(istr, null, options);
	        istr.close();
	        // Corners are rounded before rotating, so the rounded mask is applied to the bitmap as
	        // decoded.
	        bitmap = applyRoundCorners(bitmap, roundRadius);
	        bitmap = applyRotation(bitmap, rotation);
	        return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + imageUri);
		}
		
		return null;
	}
	
	public static Bitmap getPhotoImageBitmap(Context context, Uri imageUri, int photoTargetWidth, int photoTargetHeight, int resizeMode, int roundRadius) {
		try {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // A target dimension of -1 returns null before the URI is even opened.
	        if (photoTargetWidth == -1 || photoTargetHeight == -1) {
	            return null;
	        }
	        options.inJustDecodeBounds = true;
	        InputStream istr = context.getContentResolver().openInputStream(imageUri);
	        BitmapFactory.decodeStream(istr, null, options);
	        istr.close();
	        options.inSampleSize = calculateInSampleSize(options, photoTargetWidth, photoTargetHeight);
	        options.inJustDecodeBounds = false;
	        istr = context.getContentResolver().openInputStream(imageUri);
	        Bitmap bitmap = BitmapFactory.decodeStream(istr, null, options);
	        istr.close();
	        int rotation = getImageRotation(context, imageUri);
	        bitmap = applyRotation(bitmap, rotation);
	        // resizeBitmap is skipped only when no rounding is asked for and the rotated bitmap
	        // already matches the target exactly. Any other bitmap is resized. A null decode
	        // passes through as null.
	        return bitmap == null || (roundRadius <= 0 && bitmap.getWidth() == photoTargetWidth && bitmap.getHeight() == photoTargetHeight) ? bitmap : resizeBitmap(bitmap, photoTargetWidth, photoTargetHeight, resizeMode, roundRadius);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + imageUri);
		}
		
		return null;
	}

    public static Bitmap createVideoThumbnail(Context context, Uri videoUri, int photoTargetWidth, int photoTargetHeight, int resizeMode, int roundRadius) {
    	// Gives null for http or https URIs, and for content URIs without a DATA value.
    	String path = convertMediaUriToPath(context, videoUri);
		try {
    		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
	        return bitmap == null || (roundRadius <= 0 && bitmap.getWidth() == photoTargetWidth && bitmap.getHeight() == photoTargetHeight) ? bitmap : resizeBitmap(bitmap, photoTargetWidth, photoTargetHeight, resizeMode, roundRadius);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + videoUri);
		}
			
		return null;
    }
	
	/**
	 * Draws the source into a new ARGB_8888 bitmap through a rounded-rectangle mask. Any
	 * resizeMode other than 0, 1 or 2 keeps the source size unchanged.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int endW, int endH, int resizeMode, int roundRadius) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();

        Bitmap output = null;
        Rect src = null;
        Rect dst = null;
        Paint paint = new Paint();

        if (resizeMode == 1) {
            // stretch the whole source into the target size
            output = Bitmap.createBitmap(endW, endH, Bitmap.Config.ARGB_8888); 
            src = new Rect(0, 0, width, height);
            dst = new Rect(0, 0, endW, endH);
        } else if (resizeMode == 2) {
            // take the centered part of the source with the target's aspect ratio
        	output = Bitmap.createBitmap(endW, endH, Bitmap.Config.ARGB_8888);
        	
            // The crop uses the smaller scale ratio, so the crop fits inside the source. For
            // example, a 1000x500 source with a 200x200 target gives ratio 2.5, a 500x500 crop at
            // offset (250,0), and src (250,0,750,500).
            float ratio = Math.min((float)width / endW, (float)height / endH);
            int cropW = (int)(endW * ratio);
            int cropH = (int)(endH * ratio);
          	
        	int offsetW = (width - cropW) / 2;
        	int offsetH = (height - cropH) / 2;
        	
        	src = new Rect(offsetW, offsetH, cropW + offsetW, cropH + offsetH);
            dst = new Rect(0, 0, endW, endH);
        } else if (resizeMode == 0) {
            // scale the whole source down to fit within the target size
        	src = new Rect(0, 0, width, height);
            // The larger ratio makes both edges fit. For example, 1000x500 into 200x200 gives
            // ratio 5, so dst and the output are 200x100. A smaller source is enlarged the same
            // way: 100x50 gives ratio 0.5 and a 200x100 output.
            float ratio = Math.max((float)width / endW, (float)height / endH);
            dst = new Rect(0, 0, (int)(width / ratio), (int)(height / ratio));

            output = Bitmap.createBitmap(dst.right, dst.bottom, Bitmap.Config.ARGB_8888);
        } else {
            src = new Rect(0, 0, width, height);
            dst = new Rect(0, 0, width, height);
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
        }

        Canvas canvas = new Canvas(output);
 
        paint.setAntiAlias(true);
        // Clears to fully transparent, so pixels outside the mask stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        RectF rectF = new RectF(dst);
        // Draws the opaque mask shape. A radius of 0 gives a plain rectangle covering all of dst.
        canvas.drawRoundRect(rectF, roundRadius, roundRadius, paint);
        // SRC_IN keeps source pixels only where the mask is opaque, so the mask's gray value never
        // shows. Only its shape and alpha matter.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
         
        return output;
	}

	/**
	 * Returns a power-of-two sample size chosen from the shorter edge's ratio. It is then doubled
	 * until both decoded edges are at most 2048.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSS = 1;
        final int realHeight = options.outHeight; 
        final int realWidth = options.outWidth;
        
        // A landscape image uses heights and any other image uses widths. For example, 4000x3000
        // with a 1000x1000 request gives round(3.0) = 3. That rounds down to 2, and the decoded
        // size is 2000x1500.
        if (realHeight > reqHeight || realWidth > reqWidth) {
        	if (realWidth > realHeight) {
        		inSS = Math.round((float)realHeight / reqHeight);
        	} else {
        		inSS = Math.round((float)realWidth / reqWidth);
        	}
        }
        
        // A ratio that rounds to 0 becomes 1 here. For example, 1200x300 with a 1000x1000 request
        // gives round(0.3) = 0, which becomes 1.
        inSS = nearestDownPowerOfTwo(inSS);
        int w = (int)((float)realWidth / inSS);
        int h = (int)((float)realHeight / inSS);
        // This size cap holds even when the request is larger. For example, 8000x6000 requested at
        // full size goes 1 → 2 → 4, giving 2000x1500.
        while (w > 2048 || h > 2048) {
            inSS <<= 1;
            w = (int)((float)realWidth / inSS);
            h = (int)((float)realHeight / inSS);
        }
        return inSS;
    }
	
	/**
	 * A content URI is read from the MediaStore orientation column, and a URI with no rows gives
	 * 0. Any other scheme treats the URI's path as a file and reads its EXIF data.
	 */
	public static int getImageRotation(Context context, Uri path) {
		int orientation = 0;
		
		if (path.getScheme().equals("content")) {
			String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
			Cursor cursor = context.getContentResolver().query(path, projection, null, null, null);
	
			try {
				if (cursor.moveToFirst()) {
					orientation = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		} else {
			orientation = getImageRotationFromExif(path.getPath());
		}
		
		return orientation;
	}
	
	/**
	 * Maps only the three pure rotation tags to degrees. Normal, flipped and transposed
	 * orientations, and any read failure, give 0.
	 */
	public static int getImageRotationFromExif(String path) {
		int rotation = 0;
		
		try {
				ExifInterface exif = new ExifInterface(path);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					rotation = 90;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					rotation = 180;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					rotation = 270;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rotation;
	}
	
	/**
	 * Returns the input unchanged when it is null or the radius is not positive. Otherwise it
	 * returns a new bitmap of the same size with transparent corners, using the same mask
	 * technique as resizeBitmap.
	 */
	public static Bitmap applyRoundCorners(Bitmap bitmap, int roundRadius) {
		if (bitmap != null && roundRadius > 0) {
	        int width = bitmap.getWidth();
	        int height = bitmap.getHeight();
	        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(output);
	        
	        final Paint paint = new Paint();
	        paint.setAntiAlias(true);
	        canvas.drawARGB(0, 0, 0, 0);
	        paint.setColor(0xff424242);

	        final Rect rect = new Rect(0, 0, width, height);
	        final RectF rectF = new RectF(rect);

	        canvas.drawRoundRect(rectF, roundRadius, roundRadius, paint);

	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        canvas.drawBitmap(bitmap, null, rect, paint);
	        bitmap = output;
		}
        
		return bitmap;
	}
	
	/**
	 * Rotation is in degrees. A rotation of 90 or 270 swaps width and height, and filtering
	 * smooths the result. Null or 0 returns the input itself.
	 */
	public static Bitmap applyRotation(Bitmap bitmap, int rotation) {
		if (bitmap != null && rotation != 0) {
	        Matrix matrix = new Matrix();
	        matrix.preRotate(rotation);
	        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		
		return bitmap;
	}
	
	/**
	 * Turns a media URI into a filesystem path. Content URIs use the DATA column, and other
	 * non-http URIs use their path part.
	 */
	public static String convertMediaUriToPath(Context context, Uri uri) {
		String scheme = uri.getScheme().toLowerCase();
        if (scheme.startsWith("http")) {
        	return null;
        } else if (scheme.equals("content")) {
            String [] proj={MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, proj,  null, null, null);
            try {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // Null when the provider has no DATA column or returns no rows. The finally block
                // still closes the cursor.
                if (column_index < 0 || !cursor.moveToFirst()) {
                    return null;
                }
                return cursor.getString(column_index);
            } finally {
                cursor.close( );
            }
        } else {
        	return uri.getPath();
        }
	}
	
	/**
	 * Largest power of two not above x, and 1 for any x of 1 or less. For example, x=5 sets y to
	 * 2, then 4; bits reaches 8 and the loop stops, so it returns 4.
	 */
	private static int nearestDownPowerOfTwo(int x) {
        int y = 1;
        int bits = 1;
        while (bits <= x) {
            bits <<= 1;
            if (bits <= x) y = bits;
        }
        return y;
	}
	
	/**
	 * Decodes at full size and re-encodes as JPEG quality 100. Base64.DEFAULT output contains line
	 * breaks. Null when the file cannot be decoded or memory runs out.
	 */
	public static String image2Base64(File file){  
        Bitmap bm = null;  
        try{  
            BitmapFactory.Options opt = new BitmapFactory.Options();
            bm = BitmapFactory.decodeFile(file.getPath(), opt);
            if (bm == null) {
                return null;
            }
            ByteArrayOutputStream bout=new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bout);
            byte[] bytes = bout.toByteArray();
            return Base64.encodeToString(bytes, Base64.DEFAULT);  
        }
        catch(OutOfMemoryError e){  
            return null;  
        }  
    }
	
	public static Bitmap getBitmapFromView(View view) {
	    view.setDrawingCacheEnabled(true);
	    // The copy must be taken while the cache is enabled, because turning it off releases the
	    // cached bitmap.
	    Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
	    view.setDrawingCacheEnabled(false);

	    return bitmap;
	}
	
	/**
	 * PNG is lossless, so the quality value 100 has no effect. Returns false on any exception,
	 * including a failure to create or write the file.
	 */
	public static boolean saveBitmapToFile(Bitmap bitmap, File f) {
		try {
			FileUtils.createNewFile(f);
			OutputStream outStream = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * The buffer must hold width*height*4 bytes of ARGB_8888 pixels, read from its current
	 * position.
	 */
	public static Bitmap createBitmapBuffer(int width, int height, ByteBuffer buffer) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.copyPixelsFromBuffer(buffer);
        return result;
    }
	
	/**
	 * Null on an I/O error or when the asset is not a decodable image.
	 */
	public static Bitmap getBitmapFromAssets(Context context, String assets){  
        Bitmap image = null;  
        AssetManager am = context.getAssets();  
        try{  
            InputStream is = am.open(assets);  
            image = BitmapFactory.decodeStream(is);  
        }catch (IOException e){  
            e.printStackTrace();  
        }  
  
        return image;  
    }
}

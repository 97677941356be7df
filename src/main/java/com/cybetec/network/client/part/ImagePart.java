/*
 * Builds a multipart upload part holding JPEG bytes. create turns an image file into a compressed
 * byte array, and the overrides give the part a ".jpg" file name and an image/jpeg content type.
 */
package com.cybetec.network.client.part;

import android.graphics.Bitmap;

import com.cybetec.util.LogSystem;
import com.cybetec.util.image.BitmapUtils;

import java.io.ByteArrayOutputStream;

public class ImagePart extends BytePart {

    public ImagePart(byte[] bytes, String name) {
        super(bytes, name);
    }

    @Override
    String getFileName() {
        return name + ".jpg";
    }

    /**
     * Returns null when no bitmap comes back, when encoding throws or when memory runs out, so
     * callers must check the result.
     */
    public static ImagePart create(String path, String name, int maxWidth) {
        ImagePart part = null;
        try {
            Bitmap bitmap = BitmapUtils.getImageBitmapForUpload(path, maxWidth);
            if (bitmap != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Quality 75 on the 0–100 JPEG scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                byte[] bytes = bos.toByteArray();
                LogSystem.d("ImagePart: create image bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", " + bytes.length + " bytes");
                part = new ImagePart(bytes, name);
                bos.close();
                // Pixels are released only after the bytes are copied out, so the part never
                // depends on the bitmap.
                bitmap.recycle();
            } else {
                LogSystem.e("ImagePart: can't create image bitmap");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogSystem.e("ImagePart: can't create image bitmap");
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            LogSystem.e("ImagePart: can't create image bitmap");
        }
        return part;
    }

    @Override
    String getContentType() {
        return "image/jpeg";
    }
}

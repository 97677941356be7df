/*
 * Stand-in for com.squareup.imagelib.ac, a class of an image-loading library that no registry
 * serves; written from its callers in this tree (ImageLoader2 and PanelView2).
 */
package com.squareup.imagelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

/**
 * Image loader built with ac.a_2. It decodes local image files into image views.
 */
public class ac {

    public FileRequest load(File file) {
        return new FileRequest(file);
    }

    /**
     * Builder for the loader.
     */
    public static class a_2 {

        public a_2(Context context) {
        }

        public a_2 a(boolean enabled) {
            return this;
        }

        public a_2 a(ab downloader) {
            return this;
        }

        public ac a() {
            return new ac();
        }
    }

    /**
     * Loads one file; into sets the decoded picture on the view and leaves the view as it is
     * when the file cannot be decoded.
     */
    public static class FileRequest {

        private final File file;

        FileRequest(File file) {
            this.file = file;
        }

        public void into(ImageView view) {
            Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
    }
}

/*
 * Resolves an img source to a drawable. A file: URI is first reduced to its path, and only an
 * absolute path is decoded from disk; any other source, or a file that does not decode, gives a
 * transparent ColorDrawable. Bounds are set on both kinds before the drawable is returned.
 */
package com.cybetec.util.parser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Gives Html.fromHtml the pictures of img tags that point at local files (a path or a file: URI).
 * Any other picture is left out as an empty drawable, since it cannot be fetched while the text
 * is parsed.
 */
public class HtmlImageGetter implements android.text.Html.ImageGetter {

    private final Context mContext;

    public HtmlImageGetter(Context context) {
        mContext = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        String path = source != null && source.startsWith("file:") ? Uri.parse(source).getPath() : source;
        // Relative paths and web URLs do not start with "/", so they get no bitmap.
        Bitmap bitmap = path != null && path.startsWith("/") ? BitmapFactory.decodeFile(path) : null;
        Drawable drawable = bitmap != null
                ? new BitmapDrawable(mContext.getResources(), bitmap) : new ColorDrawable(0);
        // A ColorDrawable reports an intrinsic size of -1, which the max turns into 0, giving a
        // zero-sized placeholder.
        drawable.setBounds(0, 0, Math.max(drawable.getIntrinsicWidth(), 0), Math.max(drawable.getIntrinsicHeight(), 0));
        return drawable;
    }
}

/*
 * Lets other apps open this app's files through content URIs. getContentUri builds a URI whose
 * path is the file's absolute path. openFile maps such a URI back to a File through getFile, which
 * accepts it only if its canonical path lies under the app's data directory, external files
 * directory or external cache directory. getType guesses the MIME type from the path's extension.
 * query gives null and insert, delete and update throw, so only opening a file and asking its type
 * are served.
 */
package com.cybetec;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets another app (the camera) read and write one of this app's files through a content URI,
 * content://&lt;package&gt;.fileprovider/&lt;absolute path&gt;, under the permission the app
 * grants with the intent. Only files in the app's own storage are served.
 */
public class FileProvider extends ContentProvider {

    private static final String AUTHORITY_SUFFIX = ".fileprovider";

    /**
     * The URI the app itself keeps for the file.
     */
    public static Uri getFileUri(Context context, File file) {
        // The context is not used here; the URI carries the path as it stands, without making it
        // canonical.
        return Uri.fromFile(file);
    }

    /**
     * The URI handed to another app for the file.
     */
    public static Uri getContentUri(Context context, File file) {
        // The path is the absolute path, not the canonical one; getFile makes it canonical again
        // when the URI is opened.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .path(file.getAbsolutePath())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "r" or "rw" into open flags. A path outside every
        // root throws FileNotFoundException before anything is opened.
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // The extension is taken from the path. The MIME type is null when there is no extension
        // or none is known for it, and getType then returns null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    /**
     * The file named by the URI's path, if it lies in the app's data directory or its external
     * files or cache directory.
     */
    private File getFile(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        // The parent of getFilesDir is the app's whole data directory, so its sibling internal
        // folders are covered too. The external directories can be null when external storage is
        // unavailable, which is why each root is checked for null below.
        File[] roots = {context.getFilesDir().getParentFile(), context.getExternalFilesDir(null), context.getExternalCacheDir()};
        try {
            // A canonical path has ".." and symbolic links resolved, so a path like
            // <root>/../other cannot pass the prefix test by its text alone.
            File file = new File(uri.getPath()).getCanonicalFile();
            for (File root : roots) {
                // The separator added after the root stops a sibling folder whose name only starts
                // with the root's name, e.g. /data/app2 against root /data/app, from matching. The
                // root directory itself never matches.
                if (root != null && file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    return file;
                }
            }
        } catch (IOException e) {
            // An I/O error while making the path canonical ends in the same FileNotFoundException
            // as a path outside every root.
            e.printStackTrace();
        }
        throw new FileNotFoundException(uri.toString());
    }
}

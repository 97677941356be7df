/*
 * Creates a file on disk along with any missing parent folders, and turns each failed step into an
 * IOException.
 */
package com.cybetec.util;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Makes the file's missing parent folders and the file itself when it does not exist yet.
     */
    public static void createNewFile(File file) throws IOException {
        File parent = file.getParentFile();
        // getParentFile is null for a bare file name, so in that case only the file itself is
        // created.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Cannot create file " + file);
        }
    }
}

/*
 * Mutable outcome of one HttpDownloadClient download, filled field by field.
 */
package com.cybetec.network.download;

import java.io.File;

public class DownloadResult {

    // after download
    public File file;
    public boolean success;
    public String error;
    public int errorCode;
    /**
     * False together with success true means the server answered 304.
     */
    public boolean changed;
    public int fileSize;
    public String etag;

}

/*
 * Callback receiving progress values, which HttpDownloadClient sends as percentages.
 */
package com.cybetec.network.download;

public interface DownloadProgressListener {

    void onProgress(int value);

}

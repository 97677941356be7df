/*
 * Receives the DownloadResult when an HttpDownloadClientTask completes without being canceled.
 */
package com.cybetec.network.download;

public interface HttpDownloadTaskListener {
    public void onDownloadFinished(DownloadResult result);
}

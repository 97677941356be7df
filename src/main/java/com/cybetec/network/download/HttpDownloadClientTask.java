/*
 * Runs one HttpDownloadClient download on a background thread; start passes this object to
 * BackgroundThread as both the work and the completion callback. complete forwards the result to
 * the listener unless dead has canceled the task. dead destroys the client at once; otherwise run
 * destroys it after the download.
 */
package com.cybetec.network.download;

import com.cybetec.util.CompleteListener;
import com.cybetec.util.thread.BackgroundThread;
import com.cybetec.util.thread.IThread;

public class HttpDownloadClientTask implements Runnable,
        CompleteListener, IThread {

    private DownloadResult mResult;
    private HttpDownloadTaskListener mListener;
    private HttpDownloadClient mClient;
    private boolean mIsCanceled;
    private boolean isFinished;

    public HttpDownloadClientTask(HttpDownloadClient client) {
        mClient = client;
    }

    public void start(HttpDownloadTaskListener listener) {
        mListener = listener;
        new BackgroundThread(this, this).start(true);
    }

    @Override
    public void complete() {
        if (!mIsCanceled && mListener != null) {
            mListener.onDownloadFinished(mResult);
        }
    }

    @Override
    public void run() {
        mResult = mClient.download();
        if (!mIsCanceled) {
            // Skipped after dead, which has already destroyed the client.
            mClient.destroy();
        }
    }

    @Override
    public void dead() {
        mIsCanceled = true;
        mClient.destroy();
    }

    @Override
    public void cancelCurrentTasks() {
    }

}

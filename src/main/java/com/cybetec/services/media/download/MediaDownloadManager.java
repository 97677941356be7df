/*
 * Coordinates media downloads. It keeps the saved item list in MediaDownloads and starts one
 * background thread per data id to fetch each item's URL into the download directory. Start,
 * progress and finish are reported to matching progress listeners on the main thread. The thread
 * map and listener list are shared by callers, download threads and the main thread, so they are
 * only touched under mSyncObject. An item is added to the list before its download starts. Success
 * stores the file and saves the list, while failure removes the item and notifies the change
 * listener.
 */
package com.cybetec.services.media.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cybetec.NewManager;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.network.download.DownloadProgressListener;
import com.cybetec.network.download.DownloadResult;
import com.cybetec.network.download.HttpDownloadClient;
import com.cybetec.network.download.ProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaDownloadManager {
    /**
     * Guards mDownloadThreads, mDownloadProgressListeners and the item updates made by download
     * threads.
     */
    private final Object mSyncObject = new Object();

    private MediaDownloads mDownloads;
    private File mDownloadDirectory;
    private OnChangeListener mListener;
    private List<ProgressListener> mDownloadProgressListeners = new ArrayList<>();
    /**
     * Holds the running download for each data id. An entry lives only until its thread succeeds,
     * fails or is canceled, and isDownloadInProgress reads it.
     */
    private Map<String, MediaDownloadThread> mDownloadThreads = new HashMap<>();

    public MediaDownloadManager(File downloadDirectory, OnChangeListener listener) {
        mDownloadDirectory = downloadDirectory;
        mDownloads = new MediaDownloads();
        mListener = listener;
    }

    /**
     * Cancels every running thread and forgets it. Canceled threads return early from onSuccess
     * and onError, so their results are neither stored nor announced.
     */
    public void destroy() {
        synchronized (mSyncObject) {
            for (MediaDownloadThread thread : mDownloadThreads.values()) {
                thread.cancel();
            }
            mDownloadThreads.clear();
        }
    }

    /**
     * Once MediaDownloads.checkDatas has updated the list for these ids, this restarts each item
     * that still has no file, without user messages. Ids that already have a thread are skipped
     * inside downloadItem.
     */
    public void checkDatas(Template template, Set<String> dataIds) {
        mDownloads.checkDatas(template, dataIds);
        for (MediaDownloadItem item : mDownloads.getItems()) {
            if (!item.isDownloaded()) {
                downloadItem(item, false);
            }
        }
    }

    /**
     * Start downloading the data item if it isn't downloaded yet
     *
     * @param dataId   Id of the data
     * @param tagId    Id of the tag that will be downloaded
     * @param defTagId Used if tagId = -1; if both are -1, use Data::getFirstMediaTag
     */
    public void download(String dataId, int tagId, int defTagId) {
        // Any existing item, whether finished or still downloading, makes this report the download
        // as done and start nothing.
        MediaDownloadItem item = mDownloads.getItem(dataId);
        if (item != null) {
            NewManager.getInstance().getTemplateUIContainer().openMessageBox(AppMessage.DOWNLOAD_DONE, null);
            return;
        }

        Data data = NewManager.getInstance().getTemplateModel().getData(dataId);
        // For example, tagId -1 with defTagId 3 downloads tag 3. If both are -1, the data's first
        // media tag is used, and if that is -1 too, nothing is added.
        if (tagId == -1) {
            if (defTagId == -1) {
                tagId = data.getFirstMediaTag();
            } else {
                tagId = defTagId;
            }
        }
        if (tagId != -1) {
            item = new MediaDownloadItem(data, tagId);
            mDownloads.addItem(item);
            downloadItem(item, true);
        }
    }

    /**
     * Acts only when the list reports that an item was removed. The thread is canceled so it won't
     * later store a file for the removed item or post its finish.
     */
    public void deleteDownloaded(String dataId) {
        if (mDownloads.removeItem(dataId)) {
            synchronized (mSyncObject) {
                MediaDownloadThread thread = mDownloadThreads.get(dataId);
                if (thread != null) {
                    thread.cancel();
                }
                mDownloadThreads.remove(dataId);
            }
            mListener.onDownloadsChanged();
        }
    }

    private void downloadItem(MediaDownloadItem item, boolean fromUser) {
        // Without a directory no thread starts, and the item stays in the list without a file.
        if (mDownloadDirectory == null) return;

        // The check and the insert share one lock, so two callers can't start two threads for the
        // same id.
        synchronized (mSyncObject) {
            if (mDownloadThreads.containsKey(item.dataId)) {
                return;
            }
            MediaDownloadThread thread = new MediaDownloadThread(item, fromUser);
            mDownloadThreads.put(item.dataId, thread);
            thread.start();
        }

        if (fromUser) {
            NewManager.getInstance().getTemplateUIContainer().openMessageBox(AppMessage.DOWNLOAD_STARTED, null);
        }
        mListener.onDownloadsChanged();
    }

    public MediaDownloads getDownloads() {
        return mDownloads;
    }

    public void shuffle() {
        if (mDownloads.shuffle()) {
            mListener.onDownloadsChanged();
        }
    }

    public String getDownloadSize(String dataId) {
        MediaDownloadItem item = mDownloads.getItem(dataId);
        return item != null ? item.formatFileSize() : null;
    }

    public boolean isDownloaded(String dataId) {
        return mDownloads.getItem(dataId) != null;
    }

    /**
     * Reports the current progress to the listener immediately, if a download is running
     */
    public void addDownloadProgressListener(ProgressListener listener) {
        // Listeners are matched to downloads by a key equal to the data id. If a download for that
        // key is already running, the new listener gets its latest percent at once.
        synchronized (mSyncObject) {
            mDownloadProgressListeners.add(listener);

            MediaDownloadThread thread = mDownloadThreads.get(listener.key);
            if (thread != null) {
                listener.progress(thread.getCurrentProgress());
            }
        }
    }

    public void removeDownloadProgressListener(ProgressListener listener) {
        synchronized (mSyncObject) {
            mDownloadProgressListeners.remove(listener);
        }
    }

    /**
     * Tells if the download is in progress
     */
    public boolean isDownloadInProgress(String dataId) {
        synchronized (mSyncObject) {
            return mDownloadThreads.containsKey(dataId);
        }
    }

    /**
     * Runs one download on its own thread and posts messages to the main looper. What 0 means
     * started, 1 means progress with the percent in arg1, and 2 means finished, with arg1 set to 1
     * on success and -1 on failure.
     */
    private class MediaDownloadThread extends Thread implements Handler.Callback {
        private Handler mHandler;

        private HttpDownloadClient mClient;
        private MediaDownloadItem mItem;
        private boolean mIsCanceled, mFromUser;
        private int mCurrentProgress;

        MediaDownloadThread(MediaDownloadItem item, boolean fromUser) {
            mItem = item;
            mFromUser = fromUser;
            // The handler is bound to the main looper, so handleMessage, the listener callbacks
            // and the message boxes run on the UI thread.
            mHandler = new Handler(Looper.getMainLooper(), this);
        }

        @Override
        public void run() {
            onStarted();

            mClient = new HttpDownloadClient();
            mClient.setFileName(mItem.getId());
            mClient.setProgressListener(new DownloadProgressListener() {
                @Override
                public void onProgress(int percent) {
                    MediaDownloadThread.this.onProgress(percent);
                }
            });
            mClient.setUrl(mItem.getUrl());
            mClient.setPath(mDownloadDirectory.getPath());

            // Blocks until the transfer ends, or until cancel destroys the client.
            DownloadResult result = mClient.downloadFile();
            mClient.destroy();
            mClient = null;

            // A success without a file is treated as an error.
            if (result.success && result.file != null) {
                onSuccess(result.file);
            } else {
                onError();
            }
        }

        private void onStarted() {
            mHandler.sendMessage(mHandler.obtainMessage(0, mItem));
        }

        private void onProgress(int percent) {
            // Stored so that a listener added mid-download can be given the latest percent.
            mCurrentProgress = percent;
            mHandler.sendMessage(mHandler.obtainMessage(1, mCurrentProgress, 0, mItem));
        }

        private void onSuccess(File file) {
            // After a cancel nothing is recorded. The item was already dropped by
            // deleteDownloaded, or the manager was destroyed.
            if (mIsCanceled) {
                return;
            }
            synchronized (mSyncObject) {
                mItem.file = file;
                // The length is narrowed to int, so only sizes up to Integer.MAX_VALUE bytes fit.
                mItem.fileSize = (int) file.length();
                // Saved after the file and size are set, so the saved state includes them. The
                // thread entry is then removed and isDownloadInProgress turns false.
                mDownloads.save();
                mDownloadThreads.remove(mItem.getId());
            }
            mHandler.sendMessage(mHandler.obtainMessage(2, 1, 0, mItem));
        }

        private void onError() {
            if (mIsCanceled) {
                return;
            }
            synchronized (mSyncObject) {
                // A failed item is removed from the list entirely, so a later download call can
                // start it over.
                mDownloadThreads.remove(mItem.getId());
                mDownloads.removeItem(mItem.getId());
            }
            mHandler.sendMessage(mHandler.obtainMessage(2, -1, 0, mItem));
        }

        /**
         * Called from other threads. Destroying the client ends the blocking downloadFile, and
         * copying mClient to a local first guards against run setting it to null between the check
         * and the destroy.
         */
        void cancel() {
            mIsCanceled = true;
            HttpDownloadClient client = mClient;
            if (client != null) {
                client.destroy();
            }
        }

        int getCurrentProgress() {
            return mCurrentProgress;
        }

        /**
         * Runs on the main thread and forwards each message to every listener whose key equals the
         * item id. Only a failed finish (arg1 -1, sent by onError) also shows the failure box for
         * user-started downloads and notifies the change listener.
         */
        @Override
        public boolean handleMessage(Message msg) {
            MediaDownloadItem item = (MediaDownloadItem) msg.obj;
            synchronized (mSyncObject) {
                for (ProgressListener listener : mDownloadProgressListeners) {
                    if (listener.key.equals(item.getId())) {
                        if (msg.what == 0) {
                            listener.started();
                        } else if (msg.what == 1) {
                            listener.progress(msg.arg1);
                        } else if (msg.what == 2) {
                            listener.finished();
                        }
                    }
                }
            }

            if (msg.what == 2 && msg.arg1 < 0) {
                if (mFromUser) {
                    NewManager.getInstance().getTemplateUIContainer().openMessageBox(AppMessage.DOWNLOAD_FAILED, null);
                }
                mListener.onDownloadsChanged();
            }
            return true;
        }
    }

    public interface OnChangeListener {
        void onDownloadsChanged();
    }
}

/*
 * Downloads a list of file URLs into one directory on a two-thread pool. Each URL becomes a
 * FilePoolTask whose execute runs a fresh HttpDownloadClient in plain-file mode and returns its
 * DownloadResult.
 */
package com.cybetec.network.download;

import com.cybetec.model.FileUrl;
import com.cybetec.util.thread.pool.BackgroundThreadPool;
import com.cybetec.util.thread.pool.PoolArrayTaskList;
import com.cybetec.util.thread.pool.PoolTask;

import java.util.ArrayList;
import java.util.List;

public class FilesDownloader {

    private BackgroundThreadPool<DownloadResult, FilePoolTask> mPool;

    public FilesDownloader() {
        mPool = new BackgroundThreadPool<DownloadResult, FilePoolTask>(new PoolArrayTaskList<FilePoolTask>(), 2, false);
    }

    public void downloadFiles(List<FileUrl> lst, String path) {
        List<FilePoolTask> tasks = new ArrayList<FilePoolTask>();
        for (FileUrl fileUrl : lst) {
            tasks.add(new FilePoolTask(fileUrl, path));
        }

        mPool.runTaskList(tasks);
    }

    public void dead() {
        mPool.dead();
    }

    private static class FilePoolTask extends PoolTask<DownloadResult> {

        private FileUrl url;
        private String path;

        FilePoolTask(FileUrl url, String path) {
            this.url = url;
            this.path = path;
        }

        @Override
        public DownloadResult execute() {
            // A new client per task keeps the streams, progress and cancel state held in
            // HttpDownloadClient fields from being shared between threads.
            HttpDownloadClient client = new HttpDownloadClient();
            client.setUrl(url);
            client.setPath(path);
            // downloadFile skips archive detection, so a .zip URL is saved as it is rather than
            // unpacked.
            DownloadResult result = client.downloadFile();
            client.destroy();
            return result;
        }

        @Override
        public boolean equals(Object o) {
            // Tasks are equal when their FileUrl objects are equal, so equals-based list
            // operations can match two tasks for the same URL.
            if (o != null && o instanceof FilePoolTask) {
                return url.equals(((FilePoolTask) o).url);
            }
            return false;
        }

    }
}

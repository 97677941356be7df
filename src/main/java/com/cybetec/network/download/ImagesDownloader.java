/*
 * Downloads pictures on a three-thread pool and notifies listeners registered under a picture's
 * hash. Tasks queue in ImagePoolTaskList, where static pictures are taken before tag pictures and
 * newer requests before older ones. Each task saves the file under the picture's hash, and on
 * success the pool listener posts onImageLoaded to the main thread. One lock guards listener
 * access, so registration and delivery don't overlap.
 */
package com.cybetec.network.download;

import android.os.Handler;
import android.os.Looper;

import com.cybetec.BuildFlavor;
import com.cybetec.NewManager;
import com.cybetec.model.LoadPicture;
import com.cybetec.util.thread.pool.BackgroundThreadPool;
import com.cybetec.util.thread.pool.PoolTask;
import com.cybetec.util.thread.pool.PoolTaskList;
import com.cybetec.util.thread.pool.PoolTaskListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImagesDownloader {

    public static final int SUCCESS = 0;
    public static final int ERROR = 1;

    private BackgroundThreadPool<DownloadResult, ImagePoolTask> mPool;
    private Set<ImageUpdateListener> mListeners;
    private final Object mListenerSyncObject = new Object();
    private Handler mHandler;

    public ImagesDownloader() {
        mListeners = Collections.synchronizedSet(new HashSet<ImageUpdateListener>());
        mHandler = new Handler(Looper.getMainLooper());
        mPool = new BackgroundThreadPool<DownloadResult, ImagePoolTask>(new ImagePoolTaskList(), 3, true);
        mPool.setTaskListener(new PoolTaskListener<DownloadResult, ImagePoolTask>() {
            @Override
            public void onTaskFinished(final DownloadResult result, final ImagePoolTask task) {
                if (result.success) {
                    // Failed downloads notify nobody; successes are delivered on the main looper,
                    // so listeners run on the UI thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onImageLoaded(task.image, result.file);
                        }
                    });
                }
            }
        });
    }

    /**
     * The key is stored on the listener itself, so adding the same listener object again only
     * replaces its key.
     */
    public void addImageListener(String key, ImageUpdateListener listener) {
        synchronized (mListenerSyncObject) {
            listener.key = key;
            mListeners.add(listener);
        }
    }

    public void removeImageListener(ImageUpdateListener listener) {
        synchronized (mListenerSyncObject) {
            mListeners.remove(listener);
        }
    }

    /**
     * Every listener whose key equals the picture's hash gets the file and the isSmall flag;
     * several may match.
     */
    public void onImageLoaded(LoadPicture image, File pic) {
        synchronized (mListenerSyncObject) {
            for (ImageUpdateListener il : mListeners) {
                if (il.key.equals(image.hash)) {
                    il.onImageUpdated(pic, image.isSmall);
                }
            }
        }
    }

    public void downloadImages(List<LoadPicture> lst) {
        List<ImagePoolTask> tasks = new ArrayList<ImagePoolTask>();
        for (LoadPicture picture : lst) {
            tasks.add(new ImagePoolTask(picture));
        }

        mPool.runTaskList(tasks);
    }

    public void dead() {
        mPool.dead();
    }

    public void cancelCurrentTasks() {
        mPool.cancelCurrentTasks();
    }

    /**
     * The key is a hash string, matched against running tasks through ImagePoolTask.equals.
     */
    public boolean isNowDownloading(String key) {
        return mPool.isNowRunning(key);
    }

    public abstract static class ImageUpdateListener {

        /**
         * Package-private and set only by addImageListener.
         */
        String key;

        public abstract void onImageUpdated(File image, boolean isSmall);

    }

    /**
     * Two LIFO queues. popTask empties staticImages before taking any tag picture, and inserting
     * at index 0 makes the latest request run first.
     */
    private static class ImagePoolTaskList extends PoolTaskList<ImagePoolTask> {

        List<ImagePoolTask> staticImages = new ArrayList<ImagePoolTask>();
        List<ImagePoolTask> tagImages = new ArrayList<ImagePoolTask>();

        @Override
        public ImagePoolTask popTask() {
            ImagePoolTask task = null;
            if (staticImages.size() > 0) {
                task = staticImages.get(0);
                staticImages.remove(0);
            } else if (tagImages.size() > 0) {
                task = tagImages.get(0);
                tagImages.remove(0);
            }
            return task;
        }

        @Override
        public void add(ImagePoolTask task) {
            // Re-adding an equal task moves it to the front instead of queueing it twice.
            if (task.image.isStatic) {
                staticImages.remove(task);
                staticImages.add(0, task);
            } else {
                tagImages.remove(task);
                tagImages.add(0, task);
            }
        }

        @Override
        public void add(List<ImagePoolTask> lst) {
            // Keeps batch order at the front: adding [A, B] to a static queue [C] gives [A, B, C],
            // and older copies of A or B are removed first.
            List<ImagePoolTask> staticLst = new ArrayList<ImagePoolTask>();
            List<ImagePoolTask> tagLst = new ArrayList<ImagePoolTask>();

            for (ImagePoolTask task : lst) {
                if (task.image.isStatic) {
                    staticLst.add(task);
                    staticImages.remove(task);
                } else {
                    tagLst.add(task);
                    tagImages.remove(task);
                }
            }

            staticImages.addAll(0, staticLst);
            tagImages.addAll(0, tagLst);
        }

        @Override
        public void clear() {
            staticImages.clear();
            tagImages.clear();
        }

    }

    private static class ImagePoolTask extends PoolTask<DownloadResult> {

        private LoadPicture image;

        ImagePoolTask(LoadPicture image) {
            this.image = image;
        }

        @Override
        public DownloadResult execute() {
            DownloadResult res = download(image);

            // on 404 retry with the template picture path
            if (BuildFlavor.AIR_DOCTOR.isCurrent() && !res.success && res.errorCode == 404) {
                // Overwrites the shared picture's url, so the template path stays on the
                // LoadPicture after this task.
                image.url = NewManager.getInstance().getTemplate().getUrl().getTemplatePicPath(image.hash, image.isSmall);
                res = download(image);
            }

            return res;
        }

        private DownloadResult download(LoadPicture image) {
            // Each attempt uses a fresh client and names the file by hash, so the saved name is
            // the hash plus the URL's extension.
            HttpDownloadClient client = new HttpDownloadClient();
            client.setUrl(image.url);
            client.setPath(image.path);
            client.setFileName(image.hash);
            DownloadResult result = client.download();
            client.destroy();
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (o != null) {
                if (o instanceof ImagePoolTask) {
                    return image.equals(((ImagePoolTask) o).image);
                } else if (o instanceof String) {
                    return image.hash.equals((String) o);
                }
            }
            return false;
        }

    }

    public static interface DownloadFinishListener {
        public void onFinished(int res);
    }
}

package com.cybetec.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.cybetec.NewManager;
import com.cybetec.model.ScreenPicture;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.network.download.ImagesDownloader;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.image.BitmapLoader;
import com.cybetec.util.image.FileBitmapLoader;
import com.cybetec.util.image.MovieBody;
import com.cybetec.util.thread.BackgroundThread;

import java.io.File;

/**
 * Is set to view to load drawable. It uses the given background thread to load source data (from file,
 * resources) and to create drawable object. To receive drawables use OnDrawableUpdated.
 * You should call method "run" to run loading of the drawable. To keep amount of bitmap
 * in the memory low please remember to call method destroy().
 */
public class ImageLoader {
    public interface OnDrawableUpdated {
        void onUpdate(BitmapDrawable drawable);
    }

    public interface OnMovieUpdated {
        void onUpdate(MovieBody movie);
    }

    private final ScreenPicture mPicture;
    private CreationMonitor mMonitor;
    private boolean mInBGThread = true;
    private String mOriginalHash;
    private String mCurrentHash;
    private ImagesDownloader.ImageUpdateListener mImageListener;
    private boolean mIsDestroyed;
    private OnDrawableUpdated mListener;
    private OnMovieUpdated mMovieListener;
    private int mScaleType;
    private int mRoundCorners;
    private boolean mIsMovie;
    private MovieBody mMovie;
    private BackgroundThread mThread;
    private boolean mReleased;
    private boolean mLoaded;

    public ImageLoader(ScreenPicture picture, int scaleType, int roundCorners) {
        mPicture = picture;
        mScaleType = scaleType;
        mRoundCorners = roundCorners;
        mOriginalHash = mPicture.picture.hash;
    }

    /**
     * Sets listener to receive notifications from the image loader
     */
    public void setListener(OnDrawableUpdated listener) {
        mListener = listener;
    }

    /**
     * Sets listener to receive notifications from the movie loader
     */
    public void setMovieListener(OnMovieUpdated listener) {
        mMovieListener = listener;
    }

    /**
     * Sets the creation monitor which is used to give information about how loading processes
     * goes on. Please provide monitor and thread on which creation proceeds.
     */
    public void setMonitor(CreationMonitor monitor, BackgroundThread thread) {
        mMonitor = monitor;
        mThread = thread;
    }

    /**
     * Provides the original hash of the picture. The real hash of the currently loaded image
     * can differ.
     */
    public String getHash() {
        return mOriginalHash;
    }

    /**
     * Returns currently attached movie body
     */
    public MovieBody getMovie() {
        return mMovie;
    }

    /**
     * Returns current loaded drawable or null
     */
    public BitmapDrawable getDrawable() {
        return mIsMovie ? null : GaiaApp.module().getImageStorage().getImage(mCurrentHash);
    }

    /**
     * Provides image as bitmap, or null if it is missing or recycled.
     */
    public Bitmap getBitmapSafely() {
        BitmapDrawable drawable = getDrawable();
        Bitmap res = null;
        if (drawable != null) {
            res = drawable.getBitmap();
            if (res != null && res.isRecycled()) {
                res = null;
            }
        }
        return res;
    }

    /**
     * Informs image loader that it is run in original thread and it does not need to
     * use the loader thread.
     */
    public void inOriginalThread() {
        mInBGThread = false;
    }

    /**
     * Start loading of the image to the view. To free memory up call destroy(). And it increases monitor.
     */
    public void run() {
        // The monitor is incremented before any branch so it is balanced by exactly one decrement
        // in the listener below, including the paths that only register for a later download.
        final ImageLoader this_ = this;
        if (this.mMonitor != null) {
            this.mMonitor.increment();
        }
        CompleteListener listener = new CompleteListener() {
            @Override
            public void complete() {
                // Listeners are notified before the monitor is decremented, so a monitor
                // completion never runs ahead of the drawable being delivered.
                this_.onUpdate();
                if (this_.mMonitor != null) {
                    this_.mMonitor.decrement();
                }
            }
        };
        if (this.mPicture.isSmall) { // Create small picture
            // A small picture prefers the small source and falls back to scaling the large one;
            // the key suffix records which source the stored bitmap came from.
            BitmapLoader loader = NewManager.getInstance().findSmallPicture(this.mOriginalHash);
            if (loader != null) { // Scale small picture
                this.mCurrentHash = this.getImageKey(true);

                loadDrawable(loader, listener);
            } else { // Scale big picture
                loader = NewManager.getInstance().findLargePicture(this.mOriginalHash);

                if (loader != null) {
                    this.mCurrentHash = getImageKey(false);
                    loadDrawable(loader, listener);
                } else { // Wait for the picture to be downloaded
                    createUpdateListener();
                    // Completing at once here lets the monitor finish without waiting for the
                    // download; the drawable arrives later through the update listener.
                    listener.complete();
                }
            }
        } else { // Create big picture
            BitmapLoader loader = NewManager.getInstance().findLargePicture(this.mOriginalHash);
            if (loader != null) {
                this.mCurrentHash = getImageKey(false);
                loadDrawable(loader, listener);
            } else { // Wait for the picture to be downloaded
                this.createUpdateListener();
                listener.complete();
            }
        }
    }

    /**
     * Loads drawable in background thread and after that marks complete listener that action is finished.
     */
    private void loadDrawable(final BitmapLoader source, final CompleteListener listener) {
        // When inOriginalThread() was called, decoding happens on the caller's thread and mThread
        // may be unset; otherwise setMonitor() must have supplied mThread first.
        if (this.mInBGThread) {
            this.mThread.addTask(new Runnable() {
                @Override
                public void run() {
                    setDrawable(source);
                }
            }, listener);
        } else {
            this.setDrawable(source);
            listener.complete();
        }
    }

    /**
     * Sets drawable to the internal storage
     */
    private synchronized void setDrawable(BitmapLoader source) {
        if (this.mReleased) {
            return;
        }
        this.mLoaded = true;
        if (source.isMovie()) { // Set movie
            this.mIsMovie = true;
            this.mMovie = source.getMovie();
        } else { // Put image to image storage
            // Each call adds one use to the storage entry for mCurrentHash, which destroy()
            // releases with a single removeImage().
            GaiaApp.module().getImageStorage().loadImage(this.mCurrentHash, source, this.mPicture.width,
                    this.mPicture.height, this.mScaleType, this.mRoundCorners);
        }
    }

    /**
     * Creates listener for a picture that is downloaded later. Listener receives file when it is downloaded.
     */
    private void createUpdateListener() {
        this.mImageListener = new ImagesDownloader.ImageUpdateListener() {
            @Override
            public void onImageUpdated(File file, final boolean small) {
                final BitmapLoader loader = new FileBitmapLoader(file);
                // The key is reassigned from the downloaded variant, so a later small or large
                // download replaces which storage entry this loader reads and removes.
                mCurrentHash = getImageKey(small);
                // Downloads are decoded on the shared background worker, not mThread, because the
                // loader thread may have finished by the time the file arrives.
                if (mInBGThread) { // Go to BG for loading
                    NewManager.getInstance().performInBackground(new Runnable() {
                        @Override
                        public void run() {
                            setDrawable(loader);
                        }
                    }, new CompleteListener() {
                        @Override
                        public void complete() {
                            onUpdate();
                        }
                    });
                } else { // Load drawable here
                    setDrawable(loader);
                    onUpdate();
                }
            }
        };
        NewManager.getInstance().addImageUpdateListener(this.mOriginalHash, this.mImageListener);
    }

    /**
     * The key separates small and large sources and, with rounded corners, also the radius and
     * target size, since those bitmaps differ in pixels. For hash "ab", radius 4 and 100x50 the
     * key is "ab-small410050".
     */
    private String getImageKey(boolean small) {
        String result = mOriginalHash + (small ? "-small" : "-large");

        if(mRoundCorners > 0) {
            result += String.valueOf(mRoundCorners)
                    + String.valueOf(mPicture.width)
                    + String.valueOf(mPicture.height);
        }

        return result;
    }

    private void onUpdate() {
        // After destroy() no listener is called, so a late background load cannot push a drawable
        // into a view that has let go of it.
        if (!this.mIsDestroyed) {
            if (this.mIsMovie && this.mMovieListener != null) {
                if (this.mMovie != null) {
                    this.mMovieListener.onUpdate(this.mMovie);
                }
            } else if (this.mListener != null) {
                BitmapDrawable drawable = getDrawable();
                if (drawable != null) {
                    LogSystem.d(LogSystem.Tag.IMAGE_LOADING,
                            this.mPicture.picture.hash + " drawable " + drawable.getIntrinsicHeight());
                    // Zero width or height is taken as unknown and filled in from the decoded
                    // drawable; non-zero values are left alone.
                    if (this.mPicture.picture.width == 0) {
                        this.mPicture.picture.width = drawable.getIntrinsicWidth();
                    }
                    if (this.mPicture.picture.height == 0) {
                        this.mPicture.picture.height = drawable.getIntrinsicHeight();
                    }

                    this.mListener.onUpdate(drawable);
                }
            }
        }
    }

    /**
     * Destroy loaded data
     */
    public void destroy() {
        // A second call returns early so the storage use count is not released twice.
        if (this.mIsDestroyed) {
            return;
        }
        this.mIsDestroyed = true;

        if (this.mImageListener != null) {
            NewManager.getInstance().removeImageUpdateListener(this.mImageListener);
            this.mImageListener = null;
        }

        if (this.mCurrentHash != null) {
            // Release happens on the background worker, so it is queued after loads already posted
            // there.
            NewManager.getInstance().performInBackground(new Runnable() {
                @Override
                public void run() {
                    synchronized (ImageLoader.this) {
                        mReleased = true;
                        if (!mLoaded) {
                            return;
                        }
                        if (!mIsMovie) {
                            GaiaApp.module().getImageStorage().removeImage(mCurrentHash);
                        } else if (mMovie != null) {
                            mMovie.destroy();
                        }
                    }
                }
            }, null);
        }
    }
}

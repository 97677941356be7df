/*
 * Wraps the platform media player with its own lifecycle state, a wanted-playback flag and a
 * host-paused flag, and reports changes to one PlayerCallbacks listener and video size to one
 * VideoCallbacks listener. After open, preparation runs in the background; seeks and play requests
 * made before then are stored and applied in onPrepared. While playing, a main-thread handler
 * pushes the position every 100 ms. Start, pause and destroy keep the shared
 * MediaGlobal.IS_PLAYING flag in step.
 */
package com.cybetec.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

class MyMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {

    public static final int STATE_CREATED = 0;
    public static final int STATE_OPENED = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_DESTROYED = 3;
    public static final int STATE_ERROR = 4;
    protected Context mContext;

    protected Uri mUri;

    protected PlayerCallbacks mCallback;
    protected boolean mShouldPlay;
    protected int mPosition;
    protected int mBufferPercent;

    private float mSeekProgressWhenPrepared;
    private int mSeekTimeWhenPrepared;

    /**
     * Cached duration; it is -1 whenever the player is not prepared.
     */
    private int mDuration = -1;

    private int mState;

    private int mWidth;
    private int mHeight;

    /**
     * Set by the host's onPause and onResume and kept separate from mShouldPlay, so a user's play
     * request survives a host pause.
     */
    private boolean mPaused;
    private SurfaceHolder mHolder;

    private VideoCallbacks mVideoCallbacks;

    private static final int SHOW_PROGRESS = 0;
    private static final int PROGRESS_PERIOD = 100;

    private final Handler mHandler;

    public MyMediaPlayer(Context context, Uri uri) {
        super();
        mContext = context;

        setAudioStreamType(AudioManager.STREAM_MUSIC);

        setOnPreparedListener(this);
        setOnBufferingUpdateListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
        setOnVideoSizeChangedListener(this);

        mUri = uri;

        // Runs before mHandler is assigned; with the state at CREATED, the position reads as 0
        // without querying the native player, and no callback is set yet.
        moveToInitState();

        // Progress ticks reschedule themselves every PROGRESS_PERIOD ms until pause or destroy
        // removes the pending message.
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == SHOW_PROGRESS) {
                    mPosition = getCurrentPosition();
                    if (mCallback != null) mCallback.positionUpdated(mPosition, getDuration());
                    mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, PROGRESS_PERIOD);
                    return true;
                }
                return false;
            }
        });
    }

    public Uri getUri() {
        return mUri;
    }

    private void moveToInitState() {
        setState(STATE_CREATED);
        mSeekProgressWhenPrepared = 0F;
        mShouldPlay = false;

        if (mCallback != null) mCallback.playModeChanged(mShouldPlay);

        mPosition = getCurrentPosition();
        if (mCallback != null) mCallback.positionUpdated(mPosition, getDuration());
    }

    /**
     * Replays the current state, play mode, buffering and position to the new listener at once;
     * the callback must not be null.
     */
    public void setCallback(PlayerCallbacks callback) {
        mCallback = callback;
        callback.onStateChanged(mState);
        callback.playModeChanged(mShouldPlay);
        callback.bufferingUpdated(mBufferPercent);
        callback.positionUpdated(mPosition, getDuration());
    }

    public void setVideoCallback(VideoCallbacks callback) {
        mVideoCallbacks = callback;
        if (mWidth != 0 && mHeight != 0) mVideoCallbacks.onVideoSizeKnown();
    }

    public void removeCallbacks() {
        mCallback = null;
        mVideoCallbacks = null;
    }

    /**
     * Controls stay visible before the first open, or while playback is not wanted.
     */
    public boolean shouldStayControls() {
        return mState == STATE_CREATED || !mShouldPlay;
    }

    private boolean prepeared() {
        return mState == STATE_PREPARED;
    }

    @Override
    public int getDuration() {
        if (prepeared()) {
            // The native duration is queried only in the prepared state and is cached once
            // positive.
            if (mDuration > 0) return mDuration;

            mDuration = super.getDuration();
            return mDuration;
        } else {
            mDuration = -1;
            return mDuration;
        }
    }

    @Override
    public int getCurrentPosition() {
        return prepeared() ? super.getCurrentPosition() : 0;
    }

    public void seekToProgress(float progress) {
        // For example, progress 0.25 on a 200000 ms track seeks to 50000 ms.
        if (prepeared()) seekTo((int) (getDuration() * progress));
        else mSeekProgressWhenPrepared = progress;
    }

    public void seekToTime(int time) {
        if (prepeared()) seekTo(time);
        else mSeekTimeWhenPrepared = time;
    }

    public void playPause() {
        // The first press opens the media, which already marks playback as wanted; later presses
        // toggle between play and pause.
        if (mState == STATE_CREATED) open();
        else if (mShouldPlay) doPause();
        else doPlay();
    }

    private void doPlay() {
        setShouldPlay(true);
        if (prepeared()) start();
    }

    private void doPause() {
        setShouldPlay(false);
        if (prepeared()) pause();
    }

    protected void setShouldPlay(boolean shouldPlay) {
        if (mShouldPlay != shouldPlay) {
            mShouldPlay = shouldPlay;
            if (mCallback != null) mCallback.playModeChanged(shouldPlay);
        }
        // Controls are shown on every call, even when the mode did not change.
        if (mCallback != null) mCallback.showControls(true);
    }

    public void open() {
        if (mState == STATE_CREATED) {
            // Broadcasts a pause command to the music service so other playback stops before this
            // one starts.
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            mContext.sendBroadcast(i);

            MediaGlobal.IS_PLAYING = true;

            setState(STATE_OPENED);
            setShouldPlay(true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setDataSource(mContext, mUri);
                        // setDataSource can block on network content, hence the worker thread;
                        // failures are posted to the main thread as an unknown error.
                        prepareAsync();
                    } catch (Exception e) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onError(MyMediaPlayer.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setState(STATE_PREPARED);

        // A stored fraction takes priority over a stored time; zero means none.
        if (mSeekProgressWhenPrepared > 0) seekTo((int) (getDuration() * mSeekProgressWhenPrepared));
        else if (mSeekTimeWhenPrepared > 0) seekTo(mSeekTimeWhenPrepared);

        // Playback starts only if it is still wanted and the host is not paused.
        if (mShouldPlay && !mPaused) start();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        // Buffering reports that arrive before preparation are dropped.
        if (!prepeared()) return;

        mBufferPercent = percent;
        if (mCallback != null) mCallback.bufferingUpdated(mBufferPercent);
    }

    @Override
    public void reset() {
        super.reset();
        // After the native reset, the wrapper returns to CREATED, so the next playPause opens the
        // media again.
        moveToInitState();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (mCallback != null) mCallback.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning true marks the error as handled, so the completion listener is not called for
        // it.
        if (mState != STATE_ERROR) setState(STATE_ERROR);
        return true;
    }

    public void onPause() {
        mPaused = true;
        if (prepeared() && mShouldPlay) pause();
    }

    public void onResume() {
        mPaused = false;
        if (prepeared() && mShouldPlay) start();
    }

    public void destroy() {
        // A second call returns early, so release runs only once.
        if (mState == STATE_DESTROYED) return;
        setState(STATE_DESTROYED);
        mHandler.removeMessages(SHOW_PROGRESS);
        release();
        MediaGlobal.IS_PLAYING = false;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        MediaGlobal.IS_PLAYING = true;
        // Starts the position ticks that pause and destroy cancel.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        MediaGlobal.IS_PLAYING = false;
        mHandler.removeMessages(SHOW_PROGRESS);
    }

    private void setState(int state) {
        mState = state;
        if (mCallback != null) mCallback.onStateChanged(mState);
    }

    public int getState() {
        return mState;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHolder(SurfaceHolder holder) {
        mHolder = holder;

        // Applies a video size that was reported before the surface arrived.
        if (mWidth != 0 && mHeight != 0) holder.setFixedSize(mWidth, mHeight);

        // Display errors move the player to STATE_ERROR instead of propagating.
        try {
            setDisplay(holder);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        setScreenOnWhilePlaying(true);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mWidth = width;
        mHeight = height;

        // A zero width or height means the size is not known yet, so listeners are not told.
        if (width != 0 && height != 0) {
            if (mVideoCallbacks != null) mVideoCallbacks.onVideoSizeKnown();
            if (mHolder != null) mHolder.setFixedSize(width, height);
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

}

/*
 * Wraps the platform MediaPlayer with a small state machine (created, opened, prepared, destroyed,
 * error) and a separate play-wanted flag that can differ from actual playback. open() moves from
 * created to opened and prepares asynchronously off the main thread. onPrepared then applies any
 * earlier seek request and starts playback if play is wanted and the host isn't paused. Position
 * and duration reads are guarded by the prepared state. A main-looper Handler polls the position
 * every 100 ms while playing, and changes are pushed to an optional PlayerCallbacks listener.
 */
package com.cybetec.services.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;

class MyMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final int PROGRESS_PERIOD = 100;
    private static final int SHOW_PROGRESS = 0;
    private final Handler mHandler;

    public static final int STATE_CREATED = 0;
    public static final int STATE_OPENED = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_DESTROYED = 3;
    public static final int STATE_ERROR = 4;
    /**
     * Holds one of the STATE_ constants; change it only through setState so the callback hears of
     * it.
     */
    private int mState;

    // 0 不跳转；>0 准备好后跳转到该进度
    private float mSeekProgressWhenPrepared;
    // 0 不跳转；>0 开始播放时跳转到该进度
    private float mSeekProgressWhenPlay;

    protected PlayerCallbacks mCallback;

    protected Context mContext;
    /**
     * Cached duration in ms; it is -1 whenever the player isn't prepared.
     */
    private int mDuration = -1;
    private int mWidth, mHeight;
    protected int mPosition;
    protected int mBufferPercent;

    /**
     * Set by onPause and cleared by the delayed task from onResume; while it is set, onPrepared
     * won't start playback.
     */
    private boolean mPaused;

    // 用于标记视频是否主动需要播放（比播放状态更底层）
    protected boolean mShouldPlay;
    private Uri mUri;

    /**
     * Absolute seek target in ms; onPrepared uses it only when no progress-based target is
     * pending.
     */
    private int mSeekTimeWhenPrepared;

    private SurfaceHolder mHolder;

    public MyMediaPlayer(final Context context, final Uri uri) {
        super();
        mContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            setAudioAttributes(audioAttributes);
        } else {
            setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        setOnPreparedListener(this);
        setOnBufferingUpdateListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
        setOnVideoSizeChangedListener(this);

        mUri = uri;
        moveToInitState();

        // Runs on the main looper. Each SHOW_PROGRESS tick reads and reports the position and then
        // reschedules itself, so the loop continues until pause, reset or destroy removes the
        // message.
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case SHOW_PROGRESS:
                        mPosition = getCurrentPosition();
                        if (mCallback != null) {
                            mCallback.positionUpdated(mPosition, getDuration());
                        }
                        // 定期更新进度
                        mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, PROGRESS_PERIOD);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns to created with no pending progress seeks and no intent to play. In the constructor
     * mCallback is still null, so only fields change, and the position reads as 0 because the
     * player isn't prepared.
     */
    private void moveToInitState() {
        setState(STATE_CREATED);
        mSeekProgressWhenPrepared = 0.0f;
        mSeekProgressWhenPlay = 0.0f;
        mShouldPlay = false;
        if (mCallback != null) {
            mCallback.playModeChanged(false);
        }
        mPosition = getCurrentPosition();
        if (mCallback != null) {
            mCallback.positionUpdated(mPosition, getDuration());
        }
    }

    /**
     * The callback must be non-null, since it is used at once. It is brought up to date with the
     * current state, intent, buffer, position and, when both dimensions are known, the video size.
     */
    public void setCallback(PlayerCallbacks callback) {
        mCallback = callback;
        mCallback.onStateChanged(mState);
        mCallback.playModeChanged(mShouldPlay);
        mCallback.bufferingUpdated(mBufferPercent);
        mCallback.positionUpdated(mPosition, getDuration());
        if (mWidth != 0 && mHeight != 0) {
            mCallback.onVideoSizeKnown();
        }
    }

    public void removeCallbacks() {
        mCallback = null;
    }

    /**
     * True before the first open or while play isn't wanted.
     */
    public boolean shouldStayControls() {
        return mState == STATE_CREATED || !mShouldPlay;
    }

    private boolean prepared() {
        return STATE_PREPARED == mState;
    }

    @Override
    public int getDuration() {
        if (prepared()) {
            // A positive duration is cached once it has been read; zero or negative values are
            // read again on each call.
            if (mDuration > 0) {
                return mDuration;
            }
            mDuration = super.getDuration();
            return mDuration;
        } else {
            // When not prepared, reports -1 and drops the cache so the next preparation reads a
            // fresh duration.
            mDuration = -1;
            return mDuration;
        }
    }

    @Override
    public int getCurrentPosition() {
        return prepared() ? super.getCurrentPosition() : 0;
    }

    /**
     * Progress is a fraction of the duration. Before preparation it is stored for onPrepared.
     * While play is wanted it seeks now, e.g. 0.25 of 200000 ms gives seekTo(50000). When prepared
     * but paused it is deferred to the next doPlay.
     */
    public void seekToProgress(final float progress) {
        if (!prepared()) {
            mSeekProgressWhenPrepared = progress;
        } else if (mShouldPlay) {
            seekTo((int) (this.getDuration() * progress));
        } else {
            mSeekProgressWhenPlay = progress;
        }
    }

    public void seekToTime(final int time) {
        if (prepared()) {
            seekTo(time);
        } else {
            mSeekTimeWhenPrepared = time;
        }
    }

    /**
     * The first call opens, which also sets play wanted. Later calls toggle on the play-wanted
     * flag, not on isPlaying.
     */
    public void playPause() {
        if (mState == STATE_CREATED) {
            open();
        } else if (mShouldPlay) {
            doPause();
        } else {
            doPlay();
        }
    }

    public boolean shouldPlay() {
        return mShouldPlay;
    }

    /**
     * Like playPause, but it never pauses.
     */
    public void forcePlay() {
        if (mState == STATE_CREATED) {
            open();
        } else if (!mShouldPlay){
            doPlay();
        }
    }

    /**
     * The intent is recorded even when the player isn't prepared, so onPrepared will start it. A
     * deferred seek runs after start and is then cleared so it applies only once.
     */
    private void doPlay() {
        setShouldPlay(true);
        if (prepared()) {
            start();
            if (mSeekProgressWhenPlay > 0) {
                seekTo((int) (this.getDuration() * mSeekProgressWhenPlay));
                mSeekProgressWhenPlay = 0.0f;
            }
        }
    }

    private void doPause() {
        setShouldPlay(false);
        if (prepared()) {
            pause();
        }
    }

    /**
     * playModeChanged fires only on an actual change, but showController is sent on every call.
     */
    public void setShouldPlay(boolean shouldPlay) {
        if (mShouldPlay != shouldPlay) {
            mShouldPlay = shouldPlay;
            if (mCallback != null) {
                mCallback.playModeChanged(shouldPlay);
            }
        }
        if (mCallback != null) {
            mCallback.showController();
        }
    }

    //play
    public void open() {
        if (mState != STATE_CREATED) {
            return;
        }
        // Broadcasts a pause command on the music service command action before this player
        // begins.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        mContext.sendBroadcast(i);
        MediaManager.IS_PLAYING = true;
        // The state moves to opened before the background work starts, so a second open returns at
        // the guard.
        setState(STATE_OPENED);
        setShouldPlay(true);
        // setDataSource and prepareAsync run on a new thread. Any failure is posted to the
        // main-thread handler as error what 1, which is MediaPlayer.MEDIA_ERROR_UNKNOWN.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setDataSource(mContext, mUri);
                    prepareAsync();
                } catch (Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onError(MyMediaPlayer.this, 1, 0);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(STATE_PREPARED);
        // A progress target takes priority over an absolute time; e.g. progress 0.5 with a 120000
        // ms duration seeks to 60000.
        if (mSeekProgressWhenPrepared > 0) {
            seekTo((int) (this.getDuration() * mSeekProgressWhenPrepared));
        } else if (mSeekTimeWhenPrepared > 0) {
            seekTo(mSeekTimeWhenPrepared);
        }
        if (mShouldPlay && !mPaused) {
            start();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Updates that arrive before preparation are dropped, so mBufferPercent keeps its last
        // prepared value.
        if (!prepared()) {
            return;
        }
        mBufferPercent = percent;
        if (mCallback != null) {
            mCallback.bufferingUpdated(mBufferPercent);
        }
    }

    @Override
    public void reset() {
        super.reset();
        // The progress loop must be stopped here because reset does not pass through pause.
        mHandler.removeMessages(SHOW_PROGRESS);
        moveToInitState();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mCallback != null) {
            mCallback.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only the state changes. Returning true marks the error as handled, so the platform does
        // not also call onCompletion.
        if (mState != STATE_ERROR) {
            setState(STATE_ERROR);
        }
        return true;
    }

    public void onPause() {
        mPaused = true;
        // Cancels only the restart that onResume may still have pending (posted with this player
        // as its token); a posted error or the progress ticks are left alone.
        mHandler.removeCallbacksAndMessages(this);
        // Only playback pauses; mShouldPlay stays true so onResume can restart it.
        if (prepared() && mShouldPlay) {
            pause();
        }
    }

    public void onResume() {
        // The restart runs 100 ms later and uses this player as its token, so onPause or destroy
        // can cancel it.
        mHandler.postAtTime(new Runnable() {

            @Override
            public void run() {
                mPaused = false;
                if (prepared() && mShouldPlay) {
                    start();
                }
            }
        }, this, SystemClock.uptimeMillis() + 100);
    }

    public void destroy() {
        // Repeated calls do nothing. Every pending handler message, including restarts and
        // progress ticks, is removed before release.
        if (mState == STATE_DESTROYED) {
            return;
        }
        setState(STATE_DESTROYED);
        mHandler.removeCallbacksAndMessages(null);
        release();
        MediaManager.IS_PLAYING = false;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        MediaManager.IS_PLAYING = true;
        // Each start kicks off the progress loop immediately.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        MediaManager.IS_PLAYING = false;
        mHandler.removeMessages(SHOW_PROGRESS);
    }

    private void setState(int state) {
        mState = state;
        if (mCallback != null) {
            mCallback.onStateChanged(state);
        }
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

    /**
     * A known size is applied to the surface now; otherwise onVideoSizeChanged applies it later.
     * setDisplay failures move the player to the error state instead of being thrown.
     */
    public void setHolder(SurfaceHolder holder) {
        mHolder = holder;

        if (mWidth != 0 && mHeight != 0) {
            mHolder.setFixedSize(mWidth, mHeight);
        }

        try {
            setDisplay(holder);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            onError(this, 1, 0);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            onError(this, 1, 0);
        }
        setScreenOnWhilePlaying(true);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Sizes are stored even when they are zero, but the listener and the surface are updated
        // only once both are non-zero.
        mWidth = width;
        mHeight = height;
        if (mWidth == 0 || mHeight == 0) {
            return;
        }

        if (mCallback != null) {
            mCallback.onVideoSizeKnown();
        }

        if (mHolder != null) {
            mHolder.setFixedSize(mWidth, mHeight);
        }
    }
}

/*
 * Runs a playlist of optional ads followed by content in one frame, which holds a transparent
 * ad-click layer and a control bar inflated from a subclass layout. All progress lives on the
 * Playlist object: its state, saved positions, per-mille progress, the play flag and the current
 * ad. Another view can take the playlist over and rebuild a player at the same point. Each item
 * gets a fresh MyMediaPlayer through setNewPlayer, which destroys the previous one. Ad loader
 * callbacks, player callbacks and taps move the state forward. Content completion and stop call
 * reset and rebuild through initPlaylist.
 */
package com.cybetec.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

/**
 * Listens to its own buttons, both seekbars, the player and the ad loader, so every event funnels
 * into the shared Playlist state.
 */
public abstract class PlaylistMediaView extends FrameLayout implements PlayerCallbacks, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, VideoTagsLoader.AdCallbacks {
    /**
     * Message code for mHandler; handling it hides the control bar through showControls(false).
     */
    protected static final int HIDE = 1;
    protected ImageView mPlayPauseButton;
    protected View mStopButton;
    private SeekBar mProgressBar;
    protected SeekBar mAdProgressBar;
    protected View mBarView;
    protected View mSkipButton;
    /**
     * True while a seekbar thumb is held; positionUpdated leaves the bars alone meanwhile.
     */
    protected boolean mDragging;
    /**
     * Player for the current item only; replaced through setNewPlayer and null after removePlayer.
     */
    protected MyMediaPlayer mPlayer;
    protected Context mContext;
    private View mAdClickView;
    protected Handler mHandler;
    /**
     * When set, runs instead of the error dialog after a content playback error.
     */
    protected Runnable mErrorHandler;
    /**
     * Null until loadUri or loadPlaylist; pause, resume and destroy return early before that.
     */
    protected Playlist mPlaylist;

    /**
     * Empty here; subclasses show or hide the bar, and delayed HIDE messages arrive here.
     */
    @Override
    public void showControls(boolean show) {

    }

    public PlaylistMediaView(Context context) {
        super(context);
        mContext = context;
        setBackgroundColor(0xFF000000);
        // Bound to the main looper so delayed HIDE messages run on the UI thread; other codes
        // return false.
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == HIDE) {
                    showControls(false);
                    return true;
                }
                return false;
            }
        });
        // Runs from the constructor, so subclass overrides execute before any subclass constructor
        // body.
        setupViews();
    }

    protected abstract int getLayoutId();

    public abstract int getErrorMsgId();

    protected void setupViews() {
        // cover view
        mAdClickView = new View(mContext);
        // Added first with FrameLayout's default full-size params, so it lies under the bar and
        // catches taps on the picture for ad click-through.
        mAdClickView.setOnClickListener(this);
        addView(mAdClickView);
        // control view
        mBarView = LayoutInflater.from(mContext).inflate(getLayoutId(), this, false);
        mPlayPauseButton = (ImageView) mBarView.findViewById(R.id.media_play_pause);
        mPlayPauseButton.setOnClickListener(this);
        mStopButton = mBarView.findViewById(R.id.media_stop);
        mStopButton.setOnClickListener(this);
        mSkipButton = mBarView.findViewById(R.id.media_skip);
        mSkipButton.setOnClickListener(this);
        mSkipButton.setVisibility(View.GONE);
        mProgressBar = (SeekBar) mBarView.findViewById(R.id.media_seekbar);
        // Both bars span 0 to 1000, so every stored progress is per-mille of the duration.
        mProgressBar.setMax(1000);
        mProgressBar.setOnSeekBarChangeListener(this);
        mAdProgressBar = (SeekBar) mBarView.findViewById(R.id.media_ad_seekbar);
        mAdProgressBar.setMax(1000);
        // Stays disabled and hidden until playAd shows it, enabled only for skippable ads.
        mAdProgressBar.setEnabled(false);
        mAdProgressBar.setVisibility(View.GONE);
        mAdProgressBar.setOnSeekBarChangeListener(this);
        addView(mBarView);
    }

    public void loadUri(Uri uri, String vast) {
        mPlaylist = MediaGlobal.createPlaylist(mContext, uri, vast);
        initPlaylist();
    }

    /**
     * Takes over a playlist another view already played, continuing from its saved state.
     */
    void loadPlaylist(Playlist playlist) {
        mPlaylist = playlist;
        initPlaylist();
    }

    private void initPlaylist() {
        if (mPlaylist.adLoader != null) {
            // Hands this view to the ad loader before branching, so a taken-over playlist gets it
            // too.
            mPlaylist.adLoader.init(this);
        }
        // playlist states: 0 not started, 1 ad loading, 2 ad playing, 3 content
        if (mPlaylist.getState() == 0 || mPlaylist.getState() == 1) {
            mProgressBar.setVisibility(VISIBLE);
            mAdProgressBar.setVisibility(GONE);
            mSkipButton.setVisibility(View.GONE);
            // Built but not opened; open() later chooses between loading ads and opening it.
            MyMediaPlayer p = new MyMediaPlayer(mContext, mPlaylist.content.uri);
            mProgressBar.setProgress(0);
            setNewPlayer(p);
            if (mPlaylist.getState() == 1) {
                mPlayer.setShouldPlay(true);
                onAdsLoading();
            }
        } else if (mPlaylist.getState() == 3) {
            resumeContent();
        } else {
            // Ad playing: rebuilds the ad player at the ad's saved position.
            playAd(mPlaylist.currentAd);
        }
    }

    private void playAd(VideoTagsLoader.AdInfo currentAd) {
        // The saved play flag decides whether the rebuilt player starts, so a handover keeps
        // paused media paused.
        boolean isPlaying = mPlaylist.isPlaying;
        mProgressBar.setVisibility(GONE);
        mAdProgressBar.setVisibility(VISIBLE);
        mAdProgressBar.setProgress((int) currentAd.currentProgress);
        // Seeking and the skip button are offered only for skippable ads.
        mAdProgressBar.setEnabled(currentAd.ad.isSkippable());
        mSkipButton.setVisibility(currentAd.ad.isSkippable() ? View.VISIBLE : View.GONE);
        mAdClickView.setOnClickListener(this);
        mAdClickView.setClickable(true);
        mPlaylist.currentAd = currentAd;
        MyMediaPlayer p = new MyMediaPlayer(mContext, currentAd.uri);
        p.setShouldPlay(isPlaying);
        p.seekToTime(currentAd.currentPosition);
        setNewPlayer(p);
        mPlayer.open();
        mPlayer.setShouldPlay(isPlaying);
        showControls(true);
    }

    private void resumeContent() {
        boolean isPlaying = mPlaylist.isPlaying;
        mProgressBar.setVisibility(VISIBLE);
        mAdProgressBar.setVisibility(GONE);
        mSkipButton.setVisibility(View.GONE);
        mProgressBar.setProgress(mPlaylist.content.currentProgress);
        // Click-through is switched off for content; playAd switches it back on.
        mAdClickView.setOnClickListener(null);
        mAdClickView.setClickable(false);
        MyMediaPlayer p = new MyMediaPlayer(mContext, mPlaylist.content.uri);
        p.setShouldPlay(isPlaying);
        p.seekToTime(mPlaylist.content.currentPosition);
        setNewPlayer(p);
        mPlayer.open();
        mPlayer.setShouldPlay(isPlaying);
        showControls(true);
    }

    private void finishAd() {
        // With no current ad, getProgress reports the content position again.
        mPlaylist.currentAd = null;
        mPlaylist.setState(3);
        resumeContent();
    }

    protected void setNewPlayer(MyMediaPlayer player) {
        // The previous player is always destroyed first, so one view drives one player.
        removePlayer();
        mPlayer = player;
        mPlayer.setCallback(this);
    }

    protected void removePlayer() {
        if (mPlayer != null) {
            mPlayer.removeCallbacks();
            mPlayer.destroy();
            mPlayer = null;
        }
    }

    public void open() {
        // Any state but 0 makes this a no-op, so repeated calls don't start ad loading twice.
        if (mPlaylist.getState() == 0) {
            if (mPlaylist.adLoader != null) {
                mPlaylist.setState(1);
                // Content opens later through resumeContent, after the ad ends, is skipped or
                // fails, and reads the play flag from the playlist.
                mPlayer.setShouldPlay(true);
                onAdsLoading();
                mPlaylist.adLoader.load();
            } else {
                mPlaylist.setState(3);
                mPlayer.open();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mPlayPauseButton) {
            // While the player reports state 0 the tap goes to open(), which starts ads or
            // content; otherwise it toggles.
            if (mPlayer.getState() == 0) {
                open();
            } else {
                mPlayer.playPause();
            }
        } else if (v == mStopButton) {
            // Stop rebuilds the playlist's player and reports completion, like content ending in
            // onCompletion.
            mPlaylist.reset();
            initPlaylist();
            onMediaCompleted();
        } else if (v == mSkipButton) {
            if (mPlaylist.currentAd != null) {
                // The ad callback hears that the ad ended, as if it played out, before content
                // takes over.
                if (mPlaylist.adLoader.videoAdCallback != null) {
                    mPlaylist.adLoader.videoAdCallback.onEnded();
                }
                finishAd();
            }
        } else if (v == mAdClickView) {
            // Taps count only while an ad plays; the URL opens through ACTION_VIEW and any failure
            // is printed and ignored.
            if (mPlaylist.getState() == 2 && mPlaylist.currentAd != null) {
                try {
                    mContext.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(mPlaylist.currentAd.clickUrl)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void playModeChanged(boolean isPlaying) {
        mPlayPauseButton.setImageResource(isPlaying ? R.drawable.media_pause : R.drawable.media_play);
        // Saved on the playlist so a rebuilt player, after an ad or a handover, starts in the same
        // mode.
        mPlaylist.isPlaying = isPlaying;
        // Forwarded whenever an ad callback exists, during ads and content alike.
        if (mPlaylist.adLoader != null && mPlaylist.adLoader.videoAdCallback != null) {
            if (isPlaying) {
                mPlaylist.adLoader.videoAdCallback.onResume();
            } else {
                mPlaylist.adLoader.videoAdCallback.onPause();
            }
        }
    }

    @Override
    public void bufferingUpdated(int percent) {
        // Percent 0 to 100 scaled to the 0 to 1000 bar, e.g. 45 becomes 450.
        mProgressBar.setSecondaryProgress(percent * 10);
    }

    @Override
    public void positionUpdated(int currentPosition, int duration) {
        // Position 0 is ignored, and so is everything while dragging so the bar doesn't fight the
        // thumb.
        if (!mDragging && currentPosition > 0) {
            long p = 0;
            if (duration > 0) {
                // Computed in long: position 30000 of duration 120000 gives 30000000 / 120000 =
                // 250, a quarter of the bar.
                p = currentPosition * 1000L / duration;
            }
            if (mPlaylist.getState() == 3) {
                // Position is saved even with unknown duration; progress only when it can be
                // computed.
                mPlaylist.content.currentPosition = currentPosition;
                if (duration > 0) {
                    mPlaylist.content.currentProgress = (int) p;
                    mProgressBar.setProgress(mPlaylist.content.currentProgress);
                }
            } else if (mPlaylist.getState() == 2) {
                mPlaylist.currentAd.currentPosition = currentPosition;
                if (duration > 0) {
                    mPlaylist.currentAd.currentProgress = (int) p;
                    mAdProgressBar.setProgress((int) mPlaylist.currentAd.currentProgress);
                }
            }
        }
    }

    @Override
    public void onStateChanged(int state) {
        // player state 4 is an error
        if (state == 4) {
            if (mPlaylist.adLoader != null && mPlaylist.adLoader.videoAdCallback != null) {
                mPlaylist.adLoader.videoAdCallback.onError();
            }
            // Content error: the player is rebuilt first, and the error is reported on a later
            // pass of the view's message queue.
            if (mPlaylist.getState() == 3) {
                mPlaylist.reset();
                initPlaylist();
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A supplied handler replaces the dialog entirely.
                        if (mErrorHandler != null) {
                            mErrorHandler.run();
                        } else {
                            showErrorDialog();
                        }
                    }
                });
            } else if (mPlaylist.getState() == 2) {
                // A failing ad is dropped and content plays from its saved position.
                finishAd();
            }
        } else if (state == 0) {
            showControls(true);
        }
    }

    protected void onAdsLoading() {}

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Both bars share this listener; the ad bar sends user moves only when enabled. E.g.
            // progress 250 seeks to 0.25 of the item.
            mPlayer.seekToProgress(progress / 1000f);
        }
    }

    public void setErrorHandler(Runnable errorHandler) {
        mErrorHandler = errorHandler;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mDragging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mDragging = false;
    }

    public void pause() {
        if (mPlaylist == null) {
            return;
        }
        mPlayer.onPause();
    }

    public void resume() {
        if (mPlaylist == null) {
            return;
        }
        // fromFS is set when the full-screen screen closes after playing this playlist, so the
        // player is rebuilt from the saved state rather than resumed.
        if (mPlaylist.fromFS) {
            mPlaylist.fromFS = false;
            initPlaylist();
        } else if (mPlayer != null) {
            // Resumes after 100 ms, reading mPlayer only when the runnable runs.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPlayer.onResume();
                }
            }, 100);
        }
    }

    public void destroy() {
        if (mPlaylist == null) {
            return;
        }
        // Destroys the player but keeps the playlist.
        mPlayer.destroy();
    }

    private void showErrorDialog() {
        try {
            // Any failure building or showing the dialog is printed and ignored, and
            // onMediaCompleted is then not called from here.
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.error_title)
                    .setMessage(getErrorMsgId())
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onMediaCompleted();
                        }
                    })
                    .create()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion() {
        // The ad callback hears onEnded for every completion, content included.
        if (mPlaylist.adLoader != null && mPlaylist.adLoader.videoAdCallback != null) {
            mPlaylist.adLoader.videoAdCallback.onEnded();
        }
        if (mPlaylist.getState() == 3) {
            mPlaylist.reset();
            initPlaylist();
            onMediaCompleted();
        } else if (mPlaylist.getState() == 2) {
            // A finished ad leads straight into content.
            finishAd();
        }
    }

    protected void onMediaCompleted() {

    }

    @Override
    public void onAdLoaded(VideoTagsLoader.AdInfo ad) {
        // Ads arriving in any other state, such as after onAdError or a stop, are ignored.
        if (mPlaylist.getState() == 1) {
            mPlaylist.setState(2);
            playAd(ad);
            if (mPlaylist.adLoader.videoAdCallback != null) {
                mPlaylist.adLoader.videoAdCallback.onPlay();
            }
        }
    }

    @Override
    public VideoProgressUpdate getProgress() {
        int duration = mPlayer.getDuration();
        if (duration <= 0) {
            // Without a positive duration the ad SDK is told timing isn't ready.
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
        // Reports the ad's position while an ad is current, otherwise the content's.
        return new VideoProgressUpdate(mPlaylist.currentAd != null ? mPlaylist.currentAd.currentPosition :
                mPlaylist.content.currentPosition, duration);
    }

    @Override
    public void onAdError() {
        // Only a failure during loading falls back to content.
        if (mPlaylist.getState() == 1) {
            mPlaylist.setState(3);
            resumeContent();
        }
    }
}

/*
 * Adds video output to the playlist view: an aspect-keeping surface, a black cover and a centered
 * spinner that hide on the first real position, and a full-screen button that hands the shared
 * playlist to PlaylistVideoActivity. Each new player gets the current surface holder, or the next
 * one created. Controls reappear on any touch and hide after three seconds while content plays,
 * the timer restarting on each show.
 */
package com.cybetec.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public class PlaylistVideoView extends PlaylistMediaView implements SurfaceHolder.Callback, VideoCallbacks {
    /**
     * Milliseconds before the control bar auto-hides.
     */
    private static final int CONTROLS_TIMEOUT = 3000;
    private SurfaceView mVideoView;
    /**
     * Latest live surface, kept so players built later draw on it; cleared when the surface is
     * destroyed.
     */
    private SurfaceHolder mHolder;
    private ImageView mFullScreenButton;
    private boolean mIsVideoSizeKnown;
    private ProgressBar mProgressView;
    /**
     * Opaque black cover over the video until playback reports a position.
     */
    private FrameLayout mDimView;

    public PlaylistVideoView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.media_controller_bar;
    }

    void hideFSButton() {
        mFullScreenButton.setVisibility(View.GONE);
    }

    void showOutFSButton(OnClickListener listener) {
        mFullScreenButton.setOnClickListener(listener);
        mFullScreenButton.setVisibility(View.VISIBLE);
        mFullScreenButton.setImageResource(R.drawable.media_fullscreen_out);
    }

    @Override
    protected void setNewPlayer(MyMediaPlayer player) {
        super.setNewPlayer(player);
        player.setVideoCallback(this);
        if (mHolder != null) {
            // Without a holder yet, surfaceCreated attaches the surface later.
            player.setHolder(mHolder);
        }
    }

    @Override
    protected void setupViews() {
        // Order sets stacking: video at the bottom, cover, spinner, then the base class's click
        // layer and bar on top.
        addVideoView();
        // Runs from the base constructor before this class's constructor body; the fields set here
        // have no initializers, so their values survive.
        mDimView = new FrameLayout(getContext());
        mDimView.setBackgroundColor(0xFF000000);
        addView(mDimView);
        mProgressView = new ProgressBar(mContext);
        int size = mContext.getResources().getDimensionPixelSize(R.dimen.progress_size);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        addView(mProgressView, params);
        super.setupViews();
        mFullScreenButton = (ImageView) mBarView.findViewById(R.id.media_fullscreen);
        mFullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The playlist is shared, not copied, so the full-screen view continues it and
                // this view rebuilds from it on return.
                PlaylistVideoActivity.sCurrentPlaylist = mPlaylist;
                Intent intent = new Intent(mContext, PlaylistVideoActivity.class);
                mContext.startActivity(intent);
            }
        });
        mFullScreenButton.setVisibility(View.VISIBLE);
        mFullScreenButton.setImageResource(R.drawable.media_fullscreen_in);
        hideFSButton();
    }

    protected void removeVideoView() {
        removeView(mVideoView);
    }

    protected void addVideoView() {
        mVideoView = new SurfaceView(mContext) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = mPlayer.getWidth();
                int height = mPlayer.getHeight();
                int normalizedWidth = getDefaultSize(width, widthMeasureSpec);
                int normalizedHeight = getDefaultSize(height, heightMeasureSpec);
                // keep the video's aspect ratio inside the available space
                if (width > 0 && height > 0) {
                    // Cross-multiplying compares aspect ratios without division: a 1920x1080 video
                    // in 1000x1000 gives 1920000 > 1080000, so height becomes 1000*1080/1920 =
                    // 562.
                    if (width * normalizedHeight > normalizedWidth * height) {
                        normalizedHeight =  normalizedWidth * height / width;
                    } else if (width * normalizedHeight < normalizedWidth * height) {
                        normalizedWidth =  normalizedHeight * width / height;
                    }
                }
                setMeasuredDimension(normalizedWidth, normalizedHeight);
            }
        };
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        mVideoView.setLayoutParams(lp);
        mVideoView.getHolder().addCallback(this);
        mVideoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mVideoView.getHolder().setFormat(PixelFormat.RGBA_8888);
        addView(mVideoView, 0, lp);
    }

    @Override
    public void onVideoSizeKnown() {
        mIsVideoSizeKnown = true;
        // Re-measures so onMeasure picks up the player's size.
        mVideoView.requestLayout();
    }

    @Override
    public void positionUpdated(int currentPosition, int duration) {
        super.positionUpdated(currentPosition, duration);
        // The first positive position removes the cover and spinner.
        if (currentPosition > 0 && mDimView.getVisibility() == View.VISIBLE) {
            mDimView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showControls(boolean show) {
        if (show) {
            mBarView.setVisibility(VISIBLE);
            // Dropping a pending hide before rescheduling makes every show restart the
            // three-second timer.
            mHandler.removeMessages(HIDE);
            // auto-hide only while the content (not an ad) is playing
            if (!mPlayer.shouldStayControls() && !mDragging && mPlaylist.getState() == 3) {
                mHandler.sendEmptyMessageDelayed(HIDE, CONTROLS_TIMEOUT);
            }
        } else {
            mBarView.setVisibility(GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            showControls(true);
        }
        // Returns the default result so children still receive the touch.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        mPlayer.setHolder(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        super.onStartTrackingTouch(seekBar);
        // mDragging is already true, so this cancels the pending hide without scheduling a new
        // one.
        showControls(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);
        // mDragging is false again, so the hide timer restarts.
        showControls(true);
    }

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
        // After base handling, player state 0 shows the cover without a spinner and state 1 with
        // one.
        if (state == 0) {
            mDimView.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.GONE);
        } else if (state == 1) {
            mDimView.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onAdsLoading() {
        super.onAdsLoading();
        // Spinner shows while ads load.
        mProgressView.setVisibility(VISIBLE);
    }

    @Override
    public int getErrorMsgId() {
        return R.string.error_player_video;
    }
}

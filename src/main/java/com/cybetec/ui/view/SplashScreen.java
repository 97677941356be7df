/*
 * Shows a splash screen that either plays a raw video resource or shows a full-screen image,
 * chosen from screen-ratio-specific resources looked up by name at runtime. The constructor picks
 * the mode. In video mode the inner SurfaceView starts a MediaPlayer once its surface exists and
 * sizes itself to cover the screen. When playback ends or fails, the view reports completion
 * through the CompleteListener. A caller that registers the listener after the video has ended is
 * answered at once, because mIsBeingAnimation is cleared when no listener was waiting.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cybetec.util.CompleteListener;
import com.cybetec.util.device.DeviceUtils;

/**
 * The two flags differ: mIsAnimated records that video mode was chosen, while mIsBeingAnimation
 * stays true until the end of playback is handled with no listener waiting.
 */
public class SplashScreen extends FrameLayout {
    private boolean mIsAnimated;
    private boolean mIsBeingAnimation;
    private CompleteListener mListener;

    public SplashScreen(Context ctx, boolean canBeAnimated) {
        super(ctx);

        // getIdentifier returns 0 when no raw resource named anim_bg exists, which forces the
        // static image even when animation is allowed.
        int animId = getResources().getIdentifier("anim_bg", "raw", ctx.getPackageName());

        if (canBeAnimated && animId != 0) {
            createAnimateSplash(ctx, animId);
        } else {
            createStaticSplash();
        }
    }

    private void createStaticSplash() {
        final ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(iv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The image is chosen in tiers. Below ratio 1 the landscape image is used if present. From
        // 1 up to 1.55 the plain splash is kept. Above 1.55 the tall variants are tried, and plain
        // splash stays when neither exists.
        int splashResId = getDrawableId("splash", 0);
        if (splashResId != 0) {
            float screenRatio = DeviceUtils.getScreenRatio(getContext());
            if (screenRatio < 1) {
                splashResId = getDrawableId("splash_landscape", splashResId);
            } else if (screenRatio > 1.55f) {
                int resId1_66 = getDrawableId("splash_1_6", 0);
                int resId1_775 = getDrawableId("splash_1_775", 0);
                if (resId1_66 != 0) {
                    // With both tall images present, the 1.6875 cutoff applies: at ratio 1.7,
                    // splash_1_775 is used, and at 1.65, splash_1_6 is used.
                    splashResId = (resId1_775 != 0 && screenRatio >= 1.6875f) ? resId1_775 : resId1_66;
                } else {
                    // With only splash_1_775 present, the cutoff drops to 1.6375, so a ratio of
                    // 1.65 now selects splash_1_775.
                    if (resId1_775 != 0 && screenRatio >= 1.6375f) {
                        splashResId = resId1_775;
                    }
                }
            }
            iv.setImageResource(splashResId);
        } else {
            // Without any splash drawable, the generic bg drawable is used, looked up with the
            // same zero default.
            iv.setImageResource(getDrawableId("bg", 0));
        }
    }

    /**
     * Resolves a drawable by name and returns defaultValue when it is absent, so callers can chain
     * fallbacks by passing the previous choice as the default.
     */
    private int getDrawableId(String placeholderName, int defaultValue) {
        int result = getResources().getIdentifier(placeholderName, "drawable", getContext().getPackageName());
        if (result == 0) {
            result = defaultValue;
        }
        return result;
    }

    private int getRawId(String placeholderName, int defaultValue) {
        int result = getResources().getIdentifier(placeholderName, "raw", getContext().getPackageName());
        if (result == 0) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Screens with a ratio below 1 try anim_bg_land, and those above 1.375 try anim_bg_long. Each
     * falls back to anim_bg when missing.
     */
    private void createAnimateSplash(Context ctx, int originalResId) {
        int animationResId = originalResId;
        float screenRatio = DeviceUtils.getScreenRatio(ctx);
        if (screenRatio < 1) {
            animationResId = getRawId("anim_bg_land", animationResId);
        } else if (screenRatio > 1.375f) {
            animationResId = getRawId("anim_bg_long", animationResId);
        }

        String path = "android.resource://" + getContext().getPackageName() + "/" + animationResId;
        final Uri uri = Uri.parse(path);

        // WRAP_CONTENT at the top-left lets the video view measure itself larger than the frame.
        // onMeasure then scrolls this frame to center the overflow.
        final LayoutParams videoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        videoParams.gravity = Gravity.LEFT | Gravity.TOP;
        addView(new MyVideoView(getContext(), uri), videoParams);

        mIsAnimated = true;
        mIsBeingAnimation = true;
    }

    /**
     * The handling is posted to the view's message queue. A waiting listener is fired once and
     * cleared. Otherwise the end of playback is recorded, so a later setAnimCompleteListener
     * completes immediately.
     */
    private void onAnimFinished() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.complete();
                    mListener = null;
                } else {
                    mIsBeingAnimation = false;
                }
            }
        });
    }

    /**
     * While the video is still marked as playing, the listener is stored for onAnimFinished.
     * Otherwise it is called right away.
     */
    public void setAnimCompleteListener(CompleteListener listener) {
        if (mIsBeingAnimation) {
            mListener = listener;
        } else {
            listener.complete();
        }
    }

    /**
     * Fires any pending listener early, so a caller waiting on the splash is released when it is
     * torn down before the video ends.
     */
    public void delete() {
        if (mListener != null) {
            mListener.complete();
            mListener = null;
        }
    }

    public boolean isAnimated() {
        return mIsAnimated;
    }

    class MyVideoView extends SurfaceView
            implements SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
        int videoWidth;
        int videoHeight;
        Uri uri;

        MediaPlayer player;

        MyVideoView(Context ctx, Uri videoUri) {
            super(ctx);
            uri = videoUri;
            getHolder().addCallback(this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Until onVideoSizeChanged supplies a size, ordinary SurfaceView measuring is used.
            if (videoWidth > 0 && videoHeight > 0) {
                // For AT_MOST or EXACTLY specs, getDefaultSize yields the available size; only an
                // UNSPECIFIED spec falls back to the video size.
                int width = getDefaultSize(videoWidth, widthMeasureSpec);
                int height = getDefaultSize(videoHeight, heightMeasureSpec);

                int impliedWidth = width;
                int impliedHeight = height;
                float validAspect = 0;
                int left = 0;
                int top = 0;
                // scale the video to cover the area and center the overflow by scrolling the splash
                if (videoWidth * height - width * videoHeight > 0) {
                    validAspect = (float) height / videoHeight;
                    impliedWidth = (int) (videoWidth * validAspect);
                    left = (width - impliedWidth) / 2;
                } else {
                    validAspect = (float) width / videoWidth;
                    impliedHeight = (int) (videoHeight * validAspect);
                    top = (height - impliedHeight) / 2;
                }
                // Scrolling the parent by the negated offset, for example scrollTo(1166, 0),
                // shifts the oversized video so that its center lines up with the screen.
                SplashScreen.this.scrollTo(-left, -top);

                setMeasuredDimension(impliedWidth, impliedHeight);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        /**
         * All listeners and the display are attached before prepareAsync, so the size, prepared,
         * completion and error callbacks apply to this run. Exceptions here are only printed.
         */
        void openVideo() {
            player = new MediaPlayer();
            try {
                player.setDataSource(getContext(), uri);
                player.setOnVideoSizeChangedListener(this);
                player.setOnPreparedListener(this);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
                player.setDisplay(getHolder());
                player.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            openVideo();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (player != null) {
                player.release();
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = width;
            videoHeight = height;
            // setFixedSize makes the surface buffer match the video's native size. The stored size
            // drives the cover scaling in onMeasure.
            getHolder().setFixedSize(width, height);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            onAnimFinished();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion. A failed video is still treated as a finished splash.
            onAnimFinished();
            return true;
        }
    }
}

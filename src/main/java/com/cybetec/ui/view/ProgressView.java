/*
 * Draws a horizontal seek bar by hand: a track, a filled part up to the knob and the knob, with
 * progress an integer from 0 to max minus 1. The track is colored rectangles, two drawables with
 * the filled one clipped at the knob, or nothing, chosen by the last setter called. Touches map x
 * to progress and report each change to the listener; a real drag starts once the finger passes
 * the system touch slop. Right-to-left mode mirrors both drawing and touch coordinates.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cybetec.util.Utils;

public class ProgressView extends View {
    private float mTouchDownX;
    private int mMax;
    private int mProgress;
    private boolean mIsDragging;
    private int mScaledTouchSlop;
    private int mHeight, mWidth;
    private ProgressChangeListener mListener;
    private Paint mPaint;
    private static final int PROGRESS_NONE = 0;
    private static final int PROGRESS_COLOR = 1;
    private static final int PROGRESS_DRAWABLE = 2;
    private int mProgressType = PROGRESS_COLOR;
    private int mBackgroundColor = Color.GRAY, mProgressColor = Color.BLUE;
    private Drawable mBgDrawable, mProgressDrawable;
    private float mProgressSize;
    private BitmapDrawable mThumbDrawable;
    private float mThumbSize;
    private boolean mRTL;

    /**
     * Shared by every instance: true from a touch down on any bar until its lift or cancel.
     */
    public static boolean sIsSeekBarSliding;

    public ProgressView(Context context) {
        super(context);
        setWillNotDraw(false);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        // Defaults scale with Utils.sDimensionScale; onLayout caps both sizes at the view height.
        mProgressSize = 3 * Utils.sDimensionScale;
        mThumbSize = 9 * Utils.sDimensionScale;
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Clamps into 0 to mMax - 1; e.g. with max 100, 150 becomes 99 and -3 becomes 0.
     */
    public void setProgress(int progress) {
        if (progress < 0) progress = 0;
        if (progress >= mMax) progress = mMax - 1;

        mProgress = progress;
        postInvalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setMax(int max) {
        // A max of 1 or less becomes 100, so once this is called the divisions by mMax - 1 get a
        // positive divisor.
        if (max <= 1) max = 100;
        mMax = max;
    }

    public int getMax() {
        return mMax;
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        mListener = listener;
    }

    public void setProgressColor(int backgroundColor, int progressColor) {
        mProgressType = PROGRESS_COLOR;

        mBackgroundColor = backgroundColor;
        mProgressColor = progressColor;
    }

    /**
     * progressSize replaces the track thickness in pixels; onDraw draws both drawables without
     * null checks.
     */
    public void setProgressDrawable(Drawable backgroundDrawable, Drawable progressDrawable, int progressSize) {
        mProgressType = PROGRESS_DRAWABLE;

        mBgDrawable = backgroundDrawable;
        mProgressDrawable = progressDrawable;
        mProgressSize = progressSize;
    }

    public void clearProgressDrawable() {
        mProgressType = PROGRESS_NONE;
    }

    public void setThumb(BitmapDrawable thumbDrawable, int thumbSize) {
        mThumbDrawable = thumbDrawable;
        mThumbSize = thumbSize;
    }

    public void setRTL(boolean rtl) {
        mRTL = rtl;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mHeight = bottom - top;
        mWidth = right - left;

        mThumbSize = Math.min(mThumbSize, mHeight);
        mProgressSize = Math.min(mProgressSize, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Mirrors the canvas around its center, so everything below draws from the right edge.
        if (mRTL) canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);

        // Knob offset across the usable width; e.g. width 200, thumb 20, max 101, progress 50 give
        // 180 * 0.5 = 90 and knobPos 10 + 90 = 100.
        float progressPos = (mWidth - mThumbSize) * ((float) mProgress / (mMax - 1));

        float progressStart = mThumbSize / 2, progressEnd = mWidth - (mThumbSize / 2);
        float startY = (mHeight - mProgressSize) / 2, endY = (mHeight + mProgressSize) / 2;

        float knobPos = progressStart + progressPos;

        switch (mProgressType) {
            case PROGRESS_COLOR:
                mPaint.setColor(mBackgroundColor);
                canvas.drawRect(0, startY, mWidth, endY, mPaint);

                mPaint.setColor(mProgressColor);
                // The colored fill runs from the left edge to the knob center, while the drawable
                // track spans thumb center to thumb center.
                canvas.drawRect(0, startY, knobPos, endY, mPaint);
                break;
            case PROGRESS_DRAWABLE:
                mBgDrawable.setBounds((int) progressStart, (int) startY, (int) progressEnd, (int) endY);
                mBgDrawable.draw(canvas);

                canvas.save();
                canvas.clipRect(0, 0, knobPos, mHeight);
                mProgressDrawable.setBounds((int) progressStart, (int) startY, (int) progressEnd, (int) endY);
                mProgressDrawable.draw(canvas);
                canvas.restore();
                break;
        }

        startY = mHeight / 2f - mThumbSize / 2;
        if (null != mThumbDrawable) {
            mThumbDrawable.setBounds(0, 0, (int) mThumbSize, (int) mThumbSize);
            canvas.save();
            // The bitmap knob's left edge sits at progressPos, so with width mThumbSize its center
            // lands on knobPos.
            canvas.translate(progressPos, startY);
            mThumbDrawable.draw(canvas);
            canvas.restore();
        } else {
            mPaint.setColor(Color.RED);
            canvas.drawCircle(knobPos, startY, mThumbSize / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        // Mirrors x to match the drawing; e.g. x 30 on a 200 wide view becomes 170.
        if (mRTL) event.setLocation(getWidth() - event.getX(), event.getY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchDownX = event.getX();
                sIsSeekBarSliding = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Progress follows the finger on every move even before a drag; crossing the slop
                // only marks the view pressed, flags dragging and stops parents intercepting.
                if (!mIsDragging) {
                    final float x = event.getX();
                    final float difference = Math.abs(x - mTouchDownX);
                    if (difference > mScaledTouchSlop) {
                        setPressed(true);
                        onStartTrackingTouch();
                        attemptClaimDrag();
                    }
                }
                trackTouchEvent(event);
                invalidate();
                break;
            // The lift reports with isFinal true whether or not a drag started, so a tap also
            // jumps there.
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                    setPressed(false);
                } else {
                    trackTouchEvent(event);
                }
                invalidate();
                sIsSeekBarSliding = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    onStopTrackingTouch();
                    setPressed(false);
                }
                invalidate();
                sIsSeekBarSliding = false;
                break;
        }
        // Returning true claims the whole gesture while the view is enabled.
        return true;
    }

    protected void onStartTrackingTouch() {
        mIsDragging = true;
    }

    protected void onStopTrackingTouch() {
        mIsDragging = false;
    }

    public boolean isDragging() {
        return mIsDragging;
    }

    void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void trackTouchEvent(MotionEvent event) {
        float x = event.getX();

        // The inset is half the view height; e.g. height 20, width 200, max 101: x 110 gives (110
        // - 10) / 180 ≈ 0.556, so progress 55.
        int offset = mHeight / 2;
        float progress = (x - offset) / (mWidth - offset * 2);

        if (progress < 0) progress = 0;
        if (progress > 1) progress = 1;

        // The cast truncates, so mMax - 1 is reached only when the fraction is clamped to 1.
        mProgress = (int) (progress * (mMax - 1));

        if (null != mListener)
            mListener.onProgressChanged(mProgress, event.getAction() == MotionEvent.ACTION_UP);
    }

    public interface ProgressChangeListener {
        void onProgressChanged(int progress, boolean isFinal);
    }
}

/*
 * Plays a Movie once, centered in the view, then holds its last frame. The first draw starts the
 * clock, each draw during the first round invalidates again, and when elapsed time reaches the
 * duration a one-shot listener fires; setting and firing that listener share the view's lock.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cybetec.util.CompleteListener;

public class GIFView extends View {

    private Movie mMovie;
    private Matrix mDrawMatrix = new Matrix();
    private long mMovieStart;
    private Paint mPaint;

    private CompleteListener mFirstRoundListener;
    private boolean mIsFirstRound = true;

    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie drawing needs a software layer, so hardware acceleration is turned off for this
        // view.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setWillNotDraw(false);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    public void setMovie(Movie movie) {
        mMovie = movie;
    }

    /**
     * After the first round the listener runs at once on the caller's thread; the lock keeps
     * onDraw from ending the round between this check and the store.
     */
    public void setFirstRoundListener(CompleteListener listener) {
        synchronized (this) {
            if (!mIsFirstRound) {
                listener.complete();
            } else {
                mFirstRoundListener = listener;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mMovie != null) {
            long curTime = System.currentTimeMillis();
            if (mMovieStart == 0) {
                mMovieStart = curTime;
            }
            synchronized (this) {
                if (mIsFirstRound && curTime - mMovieStart >= mMovie.duration()) {
                    mIsFirstRound = false;
                    if (null != mFirstRoundListener) {
                        mFirstRoundListener.complete();
                    }
                }
            }
            if (mIsFirstRound) {
                // Elapsed time modulo the duration; e.g. 350 ms into a 1000 ms movie shows the
                // frame at 350.
                int time = (int) ((curTime - mMovieStart) % mMovie.duration());
                mMovie.setTime(time);
            } else {
                mMovie.setTime(mMovie.duration());
            }

            int moviewWidth = mMovie.width();
            int movieHeight = mMovie.height();

            int viewWidth = canvas.getWidth();
            int viewHeight = canvas.getHeight();

            // Integer division runs before the float conversion; e.g. a 301 wide view and 100 wide
            // movie give offset 100.
            float centerY = (viewHeight - movieHeight) / 2;
            float centerX = (viewWidth - moviewWidth) / 2;

            mDrawMatrix.setTranslate(centerX, centerY);

            int restoreCount = canvas.getSaveCount();

            canvas.save();
            canvas.concat(mDrawMatrix);

            try {
                mMovie.draw(canvas, 0, 0, mPaint);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Restores to the count taken before save, undoing the translation even after a draw
            // failure.
            canvas.restoreToCount(restoreCount);

            // animate
            if (mIsFirstRound) invalidate();
        }
    }
}

/*
 * Animates a float from mFrom to mTo on its own background thread, calling the listener about
 * every 33 ms with the eased value, so callbacks run off the UI thread.
 */
package com.cybetec.ui.anim;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class AnimationThread extends Thread {
    private int mDuration;
    private AnimationListener mListener;
    private float mFrom;
    private float mTo;
    private Interpolator mInterpolator = new DecelerateInterpolator(2f);

    public AnimationThread(int duration, float aFrom, float aTo, AnimationListener listener) {

        mDuration = duration;
        mListener = listener;
        mFrom = aFrom;
        mTo = aTo;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        long finishTime = startTime + mDuration;
        if (mListener != null) {
            mListener.onProgress(mFrom, false);
        }
        while (true) {
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                // An interrupt does not end the loop; it only starts another sleep.
                continue;
            }
            long time = System.currentTimeMillis();
            if (time > finishTime) {
                time = finishTime;
            }

            // Fraction of elapsed time, capped at 1 by the clamp above; e.g. 500 ms into 1000 ms
            // is 0.5, which the default DecelerateInterpolator(2f) turns into 1 - 0.5^4 = 0.9375,
            // so 0 to 100 yields 93.75.
            float value = mInterpolator.getInterpolation(
                    (float)(time - startTime) / (finishTime - startTime));
            value = mFrom + (mTo - mFrom) * value;
            boolean isFinished = (time == finishTime);
            if (mListener != null) {
                mListener.onProgress(value, isFinished);
            }
            if (isFinished) {
                break;
            }
        }
    }
}

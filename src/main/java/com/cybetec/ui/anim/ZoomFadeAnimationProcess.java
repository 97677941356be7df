/*
 * Animates one page in and one page out as a zoom combined with a fade, keyed to the rectangle
 * stored in Environment's touchArea. startOpenAnimation computes the scale and pivot that map the
 * incoming page onto that rectangle and stores them in static fields. startCloseAnimation reuses
 * those statics without recomputing, so it depends on an earlier open having set them. In both
 * methods, the incoming view fades in while the outgoing view fades out over the same duration.
 * After the incoming animation ends, the outgoing view is hidden and the listener is posted.
 */
package com.cybetec.ui.anim;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.cybetec.ui.Environment;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.util.CompleteListener;

/**
 * ウィジェットからのズームイン、ズームアウト時に行う処理。
 */
public class ZoomFadeAnimationProcess {
    private BasePageContainerView mInView;
    private BasePageContainerView mOutView;
    private int mDuration;
    private CompleteListener mListener;

    ZoomFadeAnimationProcess(BasePageContainerView inView, BasePageContainerView outView, int duration,
            CompleteListener listener) {
        mInView = inView;
        mOutView = outView;
        mDuration = duration;
        mListener = listener;
    }

    /**
     * Shared by all instances: the touch rectangle's size relative to the page, and its centre as
     * a fraction of the page. They stay 0 until the first startOpenAnimation.
     */
    static float scaleX;
    static float scaleY;
    static float pivotX;
    static float pivotY;

    /**
     * ウィジェットからのズームイン用のアニメーションを開始する。
     */
    void startOpenAnimation() {
        Rect rect = Environment.getInstance().touchArea;
        float w = mInView.getPage().b.width;
        // For a 200×100 rectangle centred at (300, 400) on a 1000×800 page: scaleX 0.2, pivotX
        // 0.3, scaleY 0.125 and pivotY 0.5.
        scaleX = (float) rect.width() / w;
        pivotX = (float) rect.centerX() / w;
        float h = mInView.getPage().b.height;
        scaleY = (float) rect.height() / h;
        pivotY = (float) rect.centerY() / h;

        mInView.setVisibility(View.VISIBLE);

        {
            AnimationSet set = new AnimationSet(true);
            set.setDuration(mDuration);
            set.addAnimation(new AlphaAnimation(0.0f, 1.0f));
            // Grows the incoming page from the rectangle's size to full size around the
            // rectangle's centre.
            set.addAnimation(new ScaleAnimation(scaleX, 1.0f, scaleY, 1.0f, Animation.RELATIVE_TO_SELF, pivotX,
                    Animation.RELATIVE_TO_SELF, pivotY));
            PageAnimationLauncher.startAnimationForView(mInView, set, new CompleteListener() {
                @Override
                public void complete() {
                    mOutView.setVisibility(View.INVISIBLE);
                    mInView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.complete();
                            }
                        }
                    });
                }
            });
        }
        {
            AnimationSet set2 = new AnimationSet(true);
            set2.setDuration(mDuration);
            set2.addAnimation(new AlphaAnimation(1.0f, 0.0f));
            // The outgoing page grows by the inverse factor, 1 / 0.2 = 5 in the example, around
            // the same pivot while it fades, as if zooming into the rectangle.
            set2.addAnimation(new ScaleAnimation(1.0f, 1.0f / scaleX, 1.0f, 1.0f / scaleY, Animation.RELATIVE_TO_SELF,
                    pivotX, Animation.RELATIVE_TO_SELF, pivotY));
            // No listener here; completion is driven by the incoming animation, which has the same
            // duration.
            PageAnimationLauncher.startAnimationForView(mOutView, set2, null);
        }
    }

    /**
     * ウィジェットからのズームアウト用のアニメーションを開始する。
     */
    void startCloseAnimation() {
        mInView.setVisibility(View.VISIBLE);
        {
            AnimationSet set = new AnimationSet(true);
            set.setDuration(mDuration);
            set.addAnimation(new AlphaAnimation(0.0f, 1.0f));
            // The reverse of opening: the incoming page shrinks from 1 / scale to full size, while
            // the outgoing page shrinks to the rectangle's size.
            set.addAnimation(new ScaleAnimation(1.0f / scaleX, 1.0f, 1.0f / scaleY, 1.0f, Animation.RELATIVE_TO_SELF,
                    pivotX, Animation.RELATIVE_TO_SELF, pivotY));
            PageAnimationLauncher.startAnimationForView(mInView, set, new CompleteListener() {
                @Override
                public void complete() {
                    mOutView.setVisibility(View.INVISIBLE);
                    mInView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.complete();
                            }
                        }
                    });
                }
            });
        }
        {
            AnimationSet set2 = new AnimationSet(true);
            set2.setDuration(mDuration);
            set2.addAnimation(new AlphaAnimation(1.0f, 0.0f));
            set2.addAnimation(new ScaleAnimation(1.0f, scaleX, 1.0f, scaleY, Animation.RELATIVE_TO_SELF, pivotX,
                    Animation.RELATIVE_TO_SELF, pivotY));
            PageAnimationLauncher.startAnimationForView(mOutView, set2, null);
        }
    }

}

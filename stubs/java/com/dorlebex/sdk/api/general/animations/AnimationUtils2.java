/*
 * Stand-in for com.dorlebex.sdk.api.general.animations.AnimationUtils2, part of the ad SDK that
 * the tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.general.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import com.dorlebex.sdk.api.ui_views.panel_view.PANEL_TYPE;

/**
 * Small view animations for the SDK's buttons and panels.
 */
public class AnimationUtils2 {

    private static final int CLICK_DURATION = 150;

    /**
     * Shrinks the view a little and lets it spring back over the duration, telling the listener
     * at start and end.
     */
    public static void animateClick(View view, int duration, final AnimationListener2 listener) {
        ObjectAnimator pulse = pulse(view, duration);
        pulse.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }
        });
        pulse.start();
    }

    /**
     * The click animation of a panel button; it is the same for every panel side.
     */
    public static void animateClick(View view, PANEL_TYPE panelType, AnimationListener2 listener) {
        animateClick(view, CLICK_DURATION, listener);
    }

    /**
     * Presses the view down and back, reporting to the animator listener.
     */
    public static void animatePress(View view, Animator.AnimatorListener listener) {
        ObjectAnimator pulse = pulse(view, CLICK_DURATION);
        pulse.addListener(listener);
        pulse.start();
    }

    private static ObjectAnimator pulse(View view, int duration) {
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.9f, 1f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.9f, 1f));
        pulse.setDuration(duration);
        return pulse;
    }

    /**
     * Opens a hidden view or hides an open one, scaling it from or to the anchor point (x from
     * its right edge, y from its bottom edge).
     */
    public static void toggleSlide(final View view, int[] anchor, final AnimationListener2 listener) {
        final boolean opening = view.getVisibility() != View.VISIBLE;
        view.setPivotX(view.getWidth() - anchor[0]);
        view.setPivotY(view.getHeight() - anchor[1]);
        listener.onAnimationStart();
        if (opening) {
            view.setScaleX(0f);
            view.setScaleY(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().scaleX(opening ? 1f : 0f).scaleY(opening ? 1f : 0f).setDuration(CLICK_DURATION * 2).withEndAction(() -> {
            if (!opening) {
                view.setVisibility(View.INVISIBLE);
            }
            listener.onAnimationEnd();
        });
    }

    /**
     * Told when an animation starts and when it ends.
     */
    public interface AnimationListener2 {

        void onAnimationStart();

        void onAnimationEnd();
    }
}

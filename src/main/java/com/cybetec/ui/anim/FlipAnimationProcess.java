/*
 * Flips between two groups of page views like a card: the outgoing views turn edge-on, then the
 * incoming views turn in from the opposite edge-on angle, and the caller's listener runs
 * afterwards. start chains two applyRotation phases through completion callbacks, and
 * applyRotation waits for every view of its phase before moving on.
 */
package com.cybetec.ui.anim;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.util.CompleteListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class FlipAnimationProcess {
    
    private FlipAnimationProcess() {
        // do nothing
    }
    
    @SuppressWarnings("deprecation")
    public static void start(final View container, final List<BasePageContainerView> inViews, final List<BasePageContainerView> outViews,
            final int direction, final CompleteListener outListener, final int width, final int height) {
        
        for (BasePageContainerView view : inViews) {
            view.setVisibility(View.INVISIBLE);
        }
        for (BasePageContainerView view : outViews) {
            view.setVisibility(View.VISIBLE);
        }
        
        // Direction 1 turns the outgoing views from 0 to 90 and brings the incoming ones from -90
        // to 0; any other value mirrors both signs.
        int degrees = direction == 1 ? 90 : -90;
        applyRotation(outViews, 0, degrees, new CompleteListener() {

            @Override
            public void complete() {
                for (BasePageContainerView view : outViews) {
                    view.setVisibility(View.INVISIBLE);
                }
                for (BasePageContainerView view : inViews) {
                    view.setVisibility(View.VISIBLE);
                }
                int in = direction == 1 ? -90 : 90;
                applyRotation(inViews, in, 0, new CompleteListener() {
                    
                    @Override
                    public void complete() {
                        // Posted to the container's queue, so the caller's listener runs after the
                        // current animation callback has returned.
                        container.post(new Runnable() {
                        
                            @Override
                            public void run() {
                                if (outListener != null) {
                                    outListener.complete();
                                }
                            }
                        });
                    }
                }, width, height);
            }
        }, width, height);
        
    }
    
    private static void applyRotation(final List<BasePageContainerView> views, float start, float end, CompleteListener listener, int width, int height) {
        final AtomicInteger counter = new AtomicInteger();
        final Runnable onAllComplete = new Runnable() {
            
            @Override
            public void run() {
                if (listener != null) {
                    listener.complete();
                }
            }
        };
        // Extra count held by the loop itself, so no finished view can drop the counter to zero
        // while others are still being started; releasing it below fires the listener at once for
        // an empty list.
        counter.incrementAndGet();
        for (BasePageContainerView view : views) {
            counter.incrementAndGet();
            Flip3dAnimation anim = new Flip3dAnimation(start, end, width / 2f, height / 2f);
            anim.setDuration(600);
            // Keeps each view at its end angle once the 600 ms turn finishes.
            anim.setFillAfter(true);
            anim.setInterpolator(new AccelerateInterpolator());
            PageAnimationLauncher.startAnimationForView(view, anim, new CompleteListener() {
                
                @Override
                public void complete() {
                    if (counter.decrementAndGet() == 0) {
                        onAllComplete.run();
                    }
                }
            });
        }
        if (counter.decrementAndGet() == 0) {
            onAllComplete.run();
        }
    }
}

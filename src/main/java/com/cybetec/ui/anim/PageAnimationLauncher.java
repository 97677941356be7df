/*
 * Chooses and runs page transition animations. createOpenAnimation and createCloseAnimation map a
 * page's animation settings to an anim resource id, or -1 for none; createAnimation turns that id
 * into a timed Animation or null, and startAnimationForView runs it and signals completion,
 * treating null as instant. startShiftAnimation instead slides two page containers by moving their
 * layout margins on a timer, and startPagingAnimation hands the work to PagingAnimation.
 */
package com.cybetec.ui.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cybetec.R;
import com.cybetec.model.template.page.Page;
import com.cybetec.ui.NormalPageContainer;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.util.CompleteListener;

import java.util.Timer;
import java.util.TimerTask;

public class PageAnimationLauncher {
    public static void startPagingAnimation(FrameLayout arParent, NormalPageContainer arOutView, NormalPageContainer arInView, boolean arIsBack, int arDuration, int arStepsCount,
                                            boolean aIsAnimation, CompleteListener arCompleteListener) {
        // The new instance is not kept, so this method gives the caller no handle for stopping or
        // tracking it.
        new PagingAnimation(arParent, arOutView, arInView, arIsBack, arDuration, arStepsCount, aIsAnimation, arCompleteListener);
    }

    public static int createOpenAnimation(Page arPage) {
        // Same as passing arForHistory false.
        return createOpenAnimation(arPage, false);
    }
    
    // Animation 0: scroll by page type, 3: fade, 5: none, others: zoom
    public static int createOpenAnimation(Page arPage, boolean arForHistory) {
        // Stays -1 for openAnimation 5 and for scroll pages whose type is outside 0 to 6, which
        // createAnimation reads as no animation.
        int anim = -1;

        switch (arPage.m.openAnimation) {
            case 0:
                switch (arPage.m.type) {
                    case 0:
                    case 1:
                    case 2:
                        // Types 0 to 2 take the side from getScrollDirection; types 3 to 6 fix the
                        // side per type, with the same pairing the close side uses (3 top, 4
                        // bottom, 5 left, 6 right).
                        switch (arPage.getScrollDirection(arForHistory)) {
                            case 0 : anim = R.anim.scroll_top_in;
                            break;
                            case 1 : anim = R.anim.scroll_left_in;
                            break;
                            case 2 : anim = R.anim.scroll_right_in;
                            break;
                            default:
                                anim = R.anim.scroll_bottom_in;
                             break;
                        }
                        break;
                    case 3:
                        anim = R.anim.scroll_top_in;
                        break;
                    case 4:
                        anim = R.anim.scroll_bottom_in;
                        break;
                    case 5:
                        anim = R.anim.scroll_left_in;
                        break;
                    case 6:
                        anim = R.anim.scroll_right_in;
                        break;
                }
                break;
            case 3:
                anim = R.anim.fade_in;
                break;
            case 5:
                break;
            default:
                anim = R.anim.zoom_in;
                break;
        }
        
        return anim;
    }

    public static int createCloseAnimation(Page arPage) {
        return createCloseAnimation(arPage, false);
    }
    
    /**
     * Mirrors createOpenAnimation with the out resources and -1 for none. For types 0 and 1 the
     * exit side is flipped against the open side, e.g. scroll direction 1 opens with
     * scroll_left_in and closes with scroll_right_out, while type 2 keeps the same side and closes
     * with scroll_left_out.
     */
    public static int createCloseAnimation(Page arPage, boolean arForHistory) {
        int anim = -1;
        switch (arPage.m.closeAnimation) {
            case 0:
                switch (arPage.m.type) {
                    case 0:
                    case 1:
                        switch (arPage.getScrollDirection(arForHistory)) {
                            case 0 : anim = R.anim.scroll_bottom_out;
                            break;
                            case 1 : anim = R.anim.scroll_right_out;
                            break;
                            case 2 : anim = R.anim.scroll_left_out;
                            break;
                            default:
                                anim = R.anim.scroll_top_out;
                             break;
                        }
                        break;
                    case 2:
                        switch (arPage.getScrollDirection(arForHistory)) {
                            case 0 : anim = R.anim.scroll_top_out;
                            break;
                            case 1 : anim = R.anim.scroll_left_out;
                            break;
                            case 2 : anim = R.anim.scroll_right_out;
                            break;
                            default:
                                anim = R.anim.scroll_bottom_out;
                             break;
                        }
                        break;
                    case 3:
                        anim = R.anim.scroll_top_out;
                        break;
                    case 4:
                        anim = R.anim.scroll_bottom_out;
                        break;
                    case 5:
                        anim = R.anim.scroll_left_out;
                        break;
                    case 6:
                        anim = R.anim.scroll_right_out;
                        break;
                }
                break;
            case 3:
                anim = R.anim.fade_out;
                break;
            case 5:
                break;
            default:
                anim = R.anim.zoom_out;
                break;
        }
        return anim;
    }
    
    /**
     * Loads the resource with AnimationUtils and replaces its duration with arDuration; -1 returns
     * null, which startAnimationForView completes at once.
     */
    public static Animation createAnimation(Context arContext, int arType, int arDuration) {
        Animation anim = null;
        if (arType != -1) {
            anim = AnimationUtils.loadAnimation(arContext, arType);
            anim.setDuration(arDuration);
        }
        return anim;
    }
    
    /**
     * Without an animation the listener runs synchronously inside this call; with one it runs
     * after onAnimationEnd, posted to the view's queue, so it runs within this call only when the
     * animation is null.
     */
    public static void startAnimationForView(final View arView, Animation arAnimation, final CompleteListener arListener) {
        if (arAnimation == null){
            if (arListener != null) {
                arListener.complete();
            }
        } else {
            // Replaces any listener already set on arAnimation.
            arAnimation.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                    // do nothing
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (arListener != null) {
                        arView.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                arListener.complete();
                            }
                        });
                    }
                }
            });
            arView.startAnimation(arAnimation);
        }
    }
    
    /**
     * Slides arOutView out and arInView in by one page length along the axis picked by the in
     * page's type, driven by layout margins rather than view animations, and calls arListener once
     * both are back at their page bounds.
     */
    public static void startShiftAnimation(final BasePageContainerView arInView, final BasePageContainerView arOutView, final int arDuration, final CompleteListener arListener) {
    
        final long startTime = System.currentTimeMillis();
        FrameLayout.LayoutParams inParams = (FrameLayout.LayoutParams) arInView.getLayoutParams();
        int maxDistance = 0;

        // Places the in view just off its own position by the out page's height or width: type 3
        // below, 5 to the right, 6 to the left, any other type above. E.g. type 5 with an out page
        // width of 800 and an in left of 0 starts the in view at leftMargin 800.
        switch (arInView.getPage().m.type) {
            case 3: {
                maxDistance = arOutView.getPage().b.height;
                inParams.topMargin = arInView.getPage().b.top + maxDistance;
                break;                      
            }
            case 5: {
                maxDistance = arOutView.getPage().b.width;
                inParams.leftMargin = arInView.getPage().b.left + maxDistance;
                break;
            }
            case 6: {
                maxDistance = arOutView.getPage().b.width; 
                inParams.leftMargin = arInView.getPage().b.left - maxDistance;
                break;
            }
            default: {
                maxDistance = arOutView.getPage().b.height;
                inParams.topMargin = arInView.getPage().b.top - maxDistance;
                break;                
            }
        }

        arInView.setLayoutParams(inParams);

        final int distance = maxDistance;
        final Timer timer = new Timer();
        // A one-element array gives the anonymous classes a mutable flag; it is read and written
        // only inside the posted runnables, so only on the view's thread.
        final boolean[] finished = {false};
        // Ticks every 20 ms on the Timer thread, but each tick only posts work, so all layout
        // changes happen on arInView's thread.
        timer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                arInView.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (finished[0]) {
                            return;
                        }
                        // Fraction of arDuration elapsed since the call, measured fresh in each
                        // post rather than counted in ticks, so late or skipped posts do not slow
                        // the slide.
                        float percentage = (float) (System.currentTimeMillis() - startTime) / (float) arDuration;
                        if (percentage >= 1) {
                            // The final frame snaps both views to their exact page bounds, hides
                            // the out view and reports completion, so rounding from earlier frames
                            // never remains.
                            finished[0] = true;
                            FrameLayout.LayoutParams outParams = (FrameLayout.LayoutParams) arOutView.getLayoutParams();
                            outParams.leftMargin = arOutView.getPage().b.left;
                            outParams.topMargin = arOutView.getPage().b.top;
                            arOutView.setLayoutParams(outParams);
                            arOutView.setVisibility(View.INVISIBLE);

                            FrameLayout.LayoutParams inParams = (FrameLayout.LayoutParams) arInView.getLayoutParams();
                            inParams.leftMargin = arInView.getPage().b.left;
                            inParams.topMargin = arInView.getPage().b.top;
                            arInView.setLayoutParams(inParams);
                            
                            if (arListener != null) {
                                arListener.complete();
                            }
                            // The timer may already have queued more posts; a post that runs after
                            // cancel sees the slide finished and does nothing.
                            timer.cancel();
                        } else {
                            // Both views move by the same margin, so the gap between them stays
                            // one page length; continuing the type 5 example at half time, margin
                            // 400 puts the out view at its left minus 400 and the in view at 0 +
                            // 800 - 400 = 400.
                            int margin = (int) (percentage * distance);
                            FrameLayout.LayoutParams outParams = (FrameLayout.LayoutParams) arOutView.getLayoutParams();
                            FrameLayout.LayoutParams inParams = (FrameLayout.LayoutParams) arInView.getLayoutParams();
                            
                            switch (arInView.getPage().m.type) {
                                case 3: {
                                    outParams.topMargin = arOutView.getPage().b.top - margin;
                                    inParams.topMargin = arInView.getPage().b.top + distance - margin;
                                    break; 
                                }
                                case 5: {
                                    outParams.leftMargin = arOutView.getPage().b.left - margin;
                                    inParams.leftMargin = arInView.getPage().b.left + distance - margin;
                                    break;
                                }
                                case 6: {
                                    outParams.leftMargin = arOutView.getPage().b.left + margin;
                                    inParams.leftMargin = arInView.getPage().b.left - distance + margin;
                                    break;
                                }
                                default: {
                                    outParams.topMargin = arOutView.getPage().b.top + margin;
                                    inParams.topMargin = arInView.getPage().b.top - distance + margin;
                                    break;
                                }
                            }
                           
                            arOutView.setLayoutParams(outParams);
                            arInView.setLayoutParams(inParams);
                        }
                    }
                });
            }
        }, 0, 20);
    }
}

/*
 * Chooses and runs the animations that replace nextContainer's page with currentContainer's page,
 * together with the pop-up pages shown over each. The constructor classifies the transition from
 * the two pages' types, ids and animation kinds, and sorts the main views and pop-ups into lists.
 * It then starts a scale, flip, zoom-fade or plain resource animation for the main views, plus
 * close animations for pop-ups that only nextContainer shows. A counter guarded by a lock tracks
 * pending animations. When the first phase drains it, firstRun removes nextContainer's views and
 * replays open animations for currentContainer's remaining pop-ups. When that second phase drains
 * it, secondRun posts the caller's listener.
 */
package com.cybetec.ui.anim;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.cybetec.R;
import com.cybetec.ui.Environment;
import com.cybetec.ui.NormalPageContainer;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.util.CompleteListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PagingAnimation {
    public final static int DIRECTION_LEFT = 0;
    public final static int DIRECTION_RIGHT = 1;
    public final static int DIRECTION_NONE = -1;

    /**
     * Lock for mResetCounter, because it is changed both by the constructor and by animation
     * callbacks.
     */
    private final Object mResetSyncObject = new Object();
    /**
     * Number of pending steps in the current phase. Each phase adds an extra count before
     * launching, so the counter cannot reach zero while animations are still being started.
     */
    private int mResetCounter;

    /**
     * private incrementCounter
     */
    private void incrementCounter() {
        synchronized (mResetSyncObject) {
            mResetCounter++;
        }
    }

    /**
     * private decrementCounter
     * @param r カウンタが0になった時に実行する
     */
    private void decrementCounter(Runnable r) {
        synchronized (mResetSyncObject) {
            mResetCounter--;
            // r runs while the lock is held; firstRun and secondRun only post work to root, so
            // they return at once.
            if (mResetCounter == 0) {
                r.run();
            }
        }
    }

    /**
     * public constructor
     */
    public PagingAnimation(final FrameLayout root, final NormalPageContainer currentContainer,
            final NormalPageContainer nextContainer, final boolean skipTransition, int direction, int duration,
            boolean isBack, final CompleteListener listener) {
        final Context ctx = root.getContext();
        final Environment environment = Environment.getInstance();
        // With no next container, the listener is called at once and nothing is animated.
        if (nextContainer == null) {
            if (listener != null) {
                listener.complete();
            }
            return;
        }

        // Type 0 on both pages, or type 1 on the current page with equal ids, or skipTransition,
        // selects the page-animation branch. Otherwise, the pages' own open and close animations
        // are used.
        boolean neitherHasPopPage = (currentContainer.getPage().m.type == 0)
                && (nextContainer.getPage().m.type == 0);
        boolean isPopPageIdSame = (currentContainer.getPage().m.type == 1)
                && (currentContainer.getPage().m.id == nextContainer.getPage().m.id);
        boolean isScaleAnim = false;
        boolean isFlipAnim = false;
        boolean isZoomOpen = false;
        boolean isZoomClose = false;
        int closeAnim;
        int openAnim;
        boolean reverseAnim = false;
        if (neitherHasPopPage || isPopPageIdSame || skipTransition) {
            // The kind comes from the current page: 4 leads to the scale process, 1 to the flip
            // process, and 0, 2, 3 and 7 to the resource pairs below.
            int animKind = currentContainer.getPage().getPagingAnimation();
            isScaleAnim = (animKind == 4);
            isFlipAnim = (animKind == 1);

            // reverseAnim is set when both pages share an id, or in the pop-up case when direction
            // is DIRECTION_NONE. It stays false in the other branch. When set, the main views go
            // to the parallel lists instead of the sequential ones.
            if (neitherHasPopPage) {
                reverseAnim = nextContainer.getPage().m.id == currentContainer.getPage().m.id;
            } else {
                reverseAnim = direction == DIRECTION_NONE;
            }
            // A value of -1 means no resource for that side. For kind 7 only one side moves, and
            // with DIRECTION_RIGHT nextContainer is raised so that its slide-out covers the other
            // page.
            switch (animKind) {
            case 0:
                if (direction == DIRECTION_RIGHT) {
                    closeAnim = R.anim.scroll_right_out;
                    openAnim = R.anim.scroll_left_in;
                } else {
                    closeAnim = R.anim.scroll_left_out;
                    openAnim = R.anim.scroll_right_in;
                }
                break;
            case 2:
                closeAnim = R.anim.zoom_out;
                openAnim = R.anim.zoom_in;
                break;
            case 3:
                closeAnim = R.anim.fade_out;
                openAnim = R.anim.fade_in;
                break;
            case 7:
                if (direction == DIRECTION_RIGHT) {
                    nextContainer.bringToFront();
                    closeAnim = R.anim.scroll_right_out;
                    openAnim = -1;
                } else {
                    closeAnim = -1;
                    openAnim = R.anim.scroll_right_in;
                }
                break;
            default:
                closeAnim = -1;
                openAnim = -1;
                break;
            }
        } else {
            // Here the current page's open animation drives scale and flip. Kind 13 on the current
            // page's open animation or on the next page's close animation selects zoom-fade.
            isScaleAnim = (currentContainer.getPage().m.openAnimation == 4);
            isFlipAnim = (currentContainer.getPage().m.openAnimation == 1);
            isZoomOpen = (currentContainer.getPage().m.openAnimation == 13);
            isZoomClose = (nextContainer.getPage().m.closeAnimation == 13);
            openAnim = PageAnimationLauncher.createOpenAnimation(currentContainer.getPage(), isBack);
            closeAnim = PageAnimationLauncher.createCloseAnimation(nextContainer.getPage(), isBack);
            // Forces direction to the DIRECTION_LEFT value before it is passed to the scale and
            // flip processes.
            direction = 0;
        }

        // Starts this transition's count at zero.
        mResetCounter = 0;

        List<BasePageContainerView> inParallel = new ArrayList<BasePageContainerView>();
        final List<BasePageContainerView> inResetAnim = new ArrayList<BasePageContainerView>();
        List<BasePageContainerView> inSeq = new ArrayList<BasePageContainerView>();
        List<BasePageContainerView> outParallel = new ArrayList<BasePageContainerView>();
        List<BasePageContainerView> outResetAnim = new ArrayList<BasePageContainerView>();
        List<BasePageContainerView> outSeq = new ArrayList<BasePageContainerView>();
        if (reverseAnim) {
            inParallel.add(currentContainer.getPageView());
            outParallel.add(nextContainer.getPageView());
        } else {
            inSeq.add(currentContainer.getPageView());
            outSeq.add(nextContainer.getPageView());
        }

        // Collects ids of pop-ups visible in both containers with a nested scan, so n pop-ups on
        // each side cost n × n comparisons; repeated ids collapse in the set.
        Set<Integer> inAndOut = new HashSet<Integer>();
        for (BasePageContainerView pageView : currentContainer.getVisiblePopPages()) {
            int id = pageView.getPage().m.id;
            for (BasePageContainerView pageView2 : nextContainer.getVisiblePopPages()) {
                if (pageView2.getPage().m.id == id) {
                    inAndOut.add(id);
                }
            }
        }

        // Current pop-ups shown on both sides, or with open animation 5, go to inParallel. The
        // rest are hidden at the start and later replayed by firstRun with their open animation.
        for (BasePageContainerView pageView : currentContainer.getVisiblePopPages()) {
            if (inAndOut.contains(pageView.getPage().m.id)) {
                inParallel.add(pageView);
            } else if (pageView.getPage().m.openAnimation == 5) {
                if (reverseAnim) {
                    inParallel.add(pageView);
                } else {
                    inParallel.add(pageView);
                }
            } else {
                inResetAnim.add(pageView);
            }
        }
        // nextContainer's pop-ups are sorted the same way by their close animation; those in
        // outResetAnim play that close animation during the first phase.
        for (BasePageContainerView pageView : nextContainer.getVisiblePopPages()) {
            if (inAndOut.contains(pageView.getPage().m.id)) {
                outParallel.add(pageView);
            } else if (pageView.getPage().m.closeAnimation == 5) {
                if (reverseAnim) {
                    outParallel.add(pageView);
                } else {
                    outParallel.add(pageView);
                }
            } else {
                outResetAnim.add(pageView);
            }
        }

        // Last step: posts the caller's listener to root once every second-phase animation has
        // finished.
        final Runnable secondRun = new Runnable() {
            @Override
            public void run() {
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.complete();
                        }
                    }
                });
            }
        };
        final int animDuration = duration;
        final Runnable firstRun = new Runnable() {
            @Override
            public void run() {
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        // nextContainer and its pop-ups are removed only after the first phase, so
                        // they stay visible while animating out.
                        root.removeView(nextContainer);
                        for (BasePageContainerView pagePopView : nextContainer.getVisiblePopPages()) {
                            root.removeView(pagePopView);
                        }
                        // Extra count so that secondRun cannot fire in the middle of the loop. The
                        // matching decrement after the loop runs secondRun at once if inResetAnim
                        // is empty.
                        incrementCounter();
                        for (BasePageContainerView pagePopView : inResetAnim) {
                            pagePopView.setVisibility(View.VISIBLE);
                            incrementCounter();
                            int anim = PageAnimationLauncher.createOpenAnimation(pagePopView.getPage());
                            PageAnimationLauncher.startAnimationForView(pagePopView,
                                    PageAnimationLauncher.createAnimation(ctx, anim, animDuration), new CompleteListener() {
                                        @Override
                                        public void complete() {
                                            decrementCounter(secondRun);
                                        }
                                    });
                        }
                        decrementCounter(secondRun);
                    }
                });
            }
        };

        {
            // Extra count for the first phase, released by the final decrementCounter in this
            // block.
            incrementCounter();
            for (BasePageContainerView pagePopView : inResetAnim) {
                pagePopView.setVisibility(View.INVISIBLE);
            }
            // Each branch adds one count per animation it starts and releases it from that
            // animation's listener.
            if (isScaleAnim) {
                incrementCounter();
                // currentContainer's view goes in as the incoming page and nextContainer's as the
                // outgoing page; when reverseAnim is set, both lists are empty.
                PageAnimationProcess.start(root, inSeq, outSeq, direction, duration, new CompleteListener() {
                    @Override
                    public void complete() {
                        decrementCounter(firstRun);
                    }
                }, environment.width, environment.height);
            } else if (isFlipAnim) {
                incrementCounter();
                FlipAnimationProcess.start(root, inSeq, outSeq, direction, new CompleteListener() {
                    @Override
                    public void complete() {
                        decrementCounter(firstRun);
                    }
                }, environment.width, environment.height);
            } else if ((isZoomOpen || isZoomClose) && inSeq.size() == 1 && outSeq.size() == 1) {
                incrementCounter();
                ZoomFadeAnimationProcess p = new ZoomFadeAnimationProcess(inSeq.get(0), outSeq.get(0), duration,
                        new CompleteListener() {
                            @Override
                            public void complete() {
                                decrementCounter(firstRun);
                            }
                        });
                if (isZoomOpen) {
                    p.startOpenAnimation();
                } else {
                    p.startCloseAnimation();
                }
            } else {
                // With empty lists no count is added here, so only the pop-up animations and the
                // extra count decide when firstRun runs.
                for (BasePageContainerView view : outSeq) {
                    incrementCounter();
                    PageAnimationLauncher.startAnimationForView(view,
                            PageAnimationLauncher.createAnimation(ctx, closeAnim, duration),
                            new CompleteListener() {
                                @Override
                                public void complete() {
                                    decrementCounter(firstRun);
                                }
                            });
                }
                for (BasePageContainerView view : inSeq) {
                    incrementCounter();
                    PageAnimationLauncher.startAnimationForView(view,
                            PageAnimationLauncher.createAnimation(ctx, openAnim, duration),
                            new CompleteListener() {
                                @Override
                                public void complete() {
                                    decrementCounter(firstRun);
                                }
                            });
                }
            }
            // Pop-ups shown only by nextContainer are raised and closed alongside the main
            // animation. Each is then hidden so it stays out of sight until firstRun removes it.
            for (BasePageContainerView pagePopView : outResetAnim) {
                final BasePageContainerView view = pagePopView;
                pagePopView.bringToFront();
                incrementCounter();
                PageAnimationLauncher.startAnimationForView(pagePopView,
                        PageAnimationLauncher.createAnimation(ctx,
                                PageAnimationLauncher.createCloseAnimation(pagePopView.getPage()), duration),
                        new CompleteListener() {
                            @Override
                            public void complete() {
                                view.setVisibility(View.INVISIBLE);
                                decrementCounter(firstRun);
                            }
                        });
            }
            // Releases the first-phase count; if every animation has already completed, firstRun
            // runs here.
            decrementCounter(firstRun);
        }
    }
}

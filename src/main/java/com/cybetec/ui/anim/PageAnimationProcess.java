/*
 * Splits each of two page sets into left and right half-width bitmap strips and animates them as a
 * two-stage page turn. start builds one PageAnimationProcess for the incoming pages and one for
 * the outgoing pages, each filled by createHalfPages. It stacks both in a container added to root
 * and hides the real page views. In the first stage, one outgoing half scales away for half the
 * duration while the incoming half beside it is uncovered through CutLayout clipping. In the
 * second stage, the other incoming half scales in while the remaining outgoing half is clipped
 * away. When the second stage ends, the real incoming views are shown, the container is removed,
 * the collected bitmaps are recycled and the caller's listener runs.
 */
package com.cybetec.ui.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cybetec.R;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.util.AnimUtils;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * 画面切り替えアニメーション(で、使う時)の処理を行うクラス。
 * 画面をX軸方向で２分割して、アニメーションさせる為。
 */
public class PageAnimationProcess extends FrameLayout {
    /**
     * Half-width container holding the left part of every page image; it is null until
     * createHalfPages runs.
     */
    public CutLayout iLeft;
    /**
     * Half-width container holding the right part of every page image, placed at leftMargin w / 2
     * so it starts at the screen centre.
     */
    public CutLayout iRight;
    /**
     * Full-size container holding iLeft and iRight; this is the view that start adds to its
     * animation container.
     */
    public FrameLayout layout;

    /**
     * ページそれぞれに対して、アニメーション時に表示させる用の半分の大きさのビットマップを生成して
     * 2つのCutLayoutにImageViewとして追加している。
     * @param views ページのリスト。
     * @param w 画面の幅
     * @param h 画面の高さ
     * @param idCacheBitmaps 生成したBitmapをこのリストに追加する。最後に、recycleする為に。
     */
    public void createHalfPages(List<BasePageContainerView> views, int w, int h, List<Bitmap> idCacheBitmaps) {
        // Both halves are w / 2 wide, so for w = 1080 each is 540 wide and the right one starts at
        // x 540.
        iLeft = new CutLayout(getContext(), w / 2);
        LayoutParams params = new LayoutParams(w / 2, h);
        iLeft.setLayoutParams(params);
        iRight = new CutLayout(getContext(), w / 2);
        LayoutParams params2 = new LayoutParams(w / 2, h);
        params2.gravity = Gravity.TOP;
        params2.leftMargin = w / 2;
        iRight.setLayoutParams(params2);
        for (BasePageContainerView view : views) {
            if (view == null) {
                continue;
            }

            // The page's own margins and size decide which half or halves it lands in; the cast
            // expects FrameLayout.LayoutParams on the view.
            LayoutParams viewParams = (LayoutParams) view.getLayoutParams();

            // Measuring and laying out at full screen size gives the view a size to draw at,
            // whether or not it has already been laid out on screen.
            view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            view.layout(0, 0, w, h);
            Bitmap cache = null;
            try {
                // Full-screen snapshot of the page; if allocation runs out of memory, the page is
                // skipped and gets no image in either half.
                cache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(cache));
            } catch (OutOfMemoryError e) {
                cache = null;
            }
            if (cache != null) {
                try {
                    // The page starts left of the centre line, so part of it belongs to the left
                    // half. The snapshot is in the page's own coordinates, so the crop starts at
                    // its x 0. With w 1080, leftMargin 100 and width 800, the crop is min(540 -
                    // 100, 800) = 440 pixels wide.
                    if (viewParams.leftMargin < w / 2) {
                        int startX = 0;
                        Bitmap bm = Bitmap.createBitmap(cache, startX, 0, Math.min(w / 2 - viewParams.leftMargin,
                                viewParams.width - startX), viewParams.height);
                        ImageView imgView = new ImageView(getContext());
                        LayoutParams imgParams = new LayoutParams(bm.getWidth(), bm.getHeight());
                        imgParams.gravity = Gravity.TOP;
                        // The left half's origin matches the screen's, so the slice keeps the
                        // page's own margins.
                        imgParams.leftMargin = viewParams.leftMargin;
                        imgParams.topMargin = viewParams.topMargin;
                        imgView.setImageBitmap(bm);
                        imgView.setAdjustViewBounds(true);
                        imgView.invalidate();
                        imgView.setPadding(0, 0, 0, 0);
                        iLeft.addView(imgView, imgParams);
                        idCacheBitmaps.add(bm);
                    }
                    // The page reaches past the centre line. In the same example, startX = max(540
                    // - 100, 0) = 440, so the remaining 360 pixels go to the right half at
                    // leftMargin max(0, 100 - 540) = 0.
                    if (viewParams.leftMargin + viewParams.width > w / 2) {
                        int startX = Math.max(w / 2 - viewParams.leftMargin, 0);
                        Bitmap bm = Bitmap.createBitmap(cache, startX, 0, viewParams.width - startX, viewParams.height);
                        ImageView imgView = new ImageView(getContext());
                        LayoutParams imgParams = new LayoutParams(bm.getWidth(), bm.getHeight());
                        imgParams.gravity = Gravity.TOP;
                        // Shifted by w / 2 because the right half's origin sits at the screen
                        // centre.
                        imgParams.leftMargin = Math.max(0, viewParams.leftMargin - w / 2);
                        imgParams.topMargin = viewParams.topMargin;
                        imgView.setImageBitmap(bm);
                        imgView.setAdjustViewBounds(true);
                        imgView.invalidate();
                        imgView.setPadding(0, 0, 0, 0);
                        iRight.addView(imgView, imgParams);
                        // Each slice is listed so that start can recycle it once the animation has
                        // ended.
                        idCacheBitmaps.add(bm);
                    }
                } catch (OutOfMemoryError e) {
                    LogSystem.e("OutOfMemoryError in PageAnimation");
                } catch (IllegalArgumentException e) {
                    LogSystem.e("IllegalArgumentException, w:" + w + ", viewParams.width: " + viewParams.width
                            + ", startX:" + Math.max(w / 2 - viewParams.leftMargin, 0));
                }

                view.destroyDrawingCache();
            }
        }
        // iRight is added after iLeft, so it draws above iLeft.
        layout = new FrameLayout(getContext());
        LayoutParams outParams = new LayoutParams(w, h);
        layout.setLayoutParams(outParams);
        layout.addView(iLeft);
        layout.addView(iRight);
    }

    /**
     * アニメーションの開始時に呼ぶ。
     * 
     * @param root
     *            アニメーション用のレイアウトを追加する為と、アニメ終了後のlistenerのpostの為に。
     * @param inViews 表示されるページのリスト
     * @param outViews 消えるページのリスト
     * @param direction PagingAnimation.DIRECTION_XX
     * @param duration アニメーション時間
     * @param outListener アニメーション終了後、呼び出される。
     * @param width 幅
     * @param height 高さ
     */
    public static void start(final FrameLayout root, final List<BasePageContainerView> inViews,
            final List<BasePageContainerView> outViews, final int direction, final int duration,
            final CompleteListener outListener, int width, int height) {
        final Context ctx = root.getContext();
        // Gathers the slices from both flippers so that the final step can recycle them together.
        final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        final PageAnimationProcess inFlipper = new PageAnimationProcess(ctx);
        inFlipper.createHalfPages(inViews, width, height, bitmaps);
        final PageAnimationProcess outFlipper = new PageAnimationProcess(ctx);
        outFlipper.createHalfPages(outViews, width, height, bitmaps);
        final FrameLayout mainContainer = new FrameLayout(ctx);
        CutLayout outLayout1, outLayout2, inLayout1, inLayout2;
        // Direction picks which half moves first (outLayout1) and which incoming half is uncovered
        // beside it (inLayout2). For DIRECTION_LEFT, the outgoing right half goes first. Any other
        // value, including DIRECTION_NONE, takes the mirrored branch.
        if (direction == PagingAnimation.DIRECTION_LEFT) {
            outLayout1 = outFlipper.iRight;
            outLayout2 = outFlipper.iLeft;
            inLayout1 = inFlipper.iLeft;
            inLayout2 = inFlipper.iRight;
        } else {
            outLayout1 = outFlipper.iLeft;
            outLayout2 = outFlipper.iRight;
            inLayout1 = inFlipper.iRight;
            inLayout2 = inFlipper.iLeft;
        }
        // Kept hidden until the second stage, when it becomes the half that scales in.
        inLayout1.setVisibility(View.INVISIBLE);
        root.addView(mainContainer);
        // The outgoing layout is added last, so it sits above the incoming one during the first
        // stage.
        mainContainer.addView(inFlipper.layout);
        mainContainer.addView(outFlipper.layout);
        // The real pages are hidden so that only the bitmap halves are seen during the animation.
        for (BasePageContainerView pv : inViews) {
            pv.setVisibility(View.INVISIBLE);
        }
        for (BasePageContainerView pv : outViews) {
            pv.setVisibility(View.INVISIBLE);
        }
        final CompleteListener listener2 = new CompleteListener() {
            @Override
            public void complete() {
                // Posting to root runs the cleanup on the UI thread after the animation callback
                // returns.
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BasePageContainerView topPv : inViews) {
                            topPv.setVisibility(View.VISIBLE);
                        }
                        // The container is removed before its bitmaps are recycled, so no
                        // ImageView in it draws a recycled bitmap.
                        mainContainer.setVisibility(View.INVISIBLE);
                        root.removeView(mainContainer);
                        for (Bitmap bmp : bitmaps) {
                            bmp.recycle();
                        }
                        if (outListener != null) {
                            outListener.complete();
                        }
                    }
                });
            }
        };
        final CutLayout scaleCoverFirst = outLayout1;
        final CutLayout scaleCoverSecond = inLayout1;
        final CutLayout translateCoverSecond = outLayout2;
        final CompleteListener listener1 = new CompleteListener() {
            @Override
            public void complete() {
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        scaleCoverFirst.setVisibility(View.INVISIBLE);
                        scaleCoverSecond.setVisibility(View.VISIBLE);
                        // Raises the incoming layout so the half scaling in draws over the
                        // outgoing half that remains.
                        inFlipper.layout.bringToFront();
                        int animId;
                        if (direction == PagingAnimation.DIRECTION_LEFT) {
                            animId = R.anim.scale_in_from_right;
                        } else {
                            animId = R.anim.scale_in_from_left;
                        }
                        // The callback receives the interpolated time f from 0 to 1 and clips the
                        // remaining outgoing half in step with it. For DIRECTION_RIGHT, its left
                        // edge moves from 0 to the full width; otherwise its right edge shrinks,
                        // reaching 0.75 of the width at f = 0.25.
                        Animation animation = AnimUtils.createAnimation(ctx, animId, new AnimUtils.TransformListener() {
                            @Override
                            public void transform(float f, Transformation t) {
                                if (direction == PagingAnimation.DIRECTION_RIGHT) {
                                    translateCoverSecond.cutFromLeft(f);
                                } else {
                                    translateCoverSecond.cutFromRight(1 - f);
                                }
                            }
                        });
                        // Each stage lasts half of duration by integer division, so 601 gives two
                        // 300 ms stages.
                        animation.setDuration(duration / 2);
                        PageAnimationLauncher.startAnimationForView(scaleCoverSecond, animation, listener2);
                    }
                });
            }
        };
        int id;
        if (direction == PagingAnimation.DIRECTION_LEFT) {
            id = R.anim.scale_out_to_left;
        } else {
            id = R.anim.scale_out_to_right;
        }
        final CutLayout translateCoverFirst = inLayout2;
        Animation anim;
        // During the first stage, the incoming half beside the moving one is clipped the opposite
        // way. For DIRECTION_RIGHT, its right edge grows from 0 to the full width; otherwise its
        // left edge moves from the full width to 0, uncovering it as the outgoing half scales
        // away.
        anim = AnimUtils.createAnimation(ctx, id, new AnimUtils.TransformListener() {
            @Override
            public void transform(float f, Transformation t) {
                if (direction == PagingAnimation.DIRECTION_RIGHT) {
                    translateCoverFirst.cutFromRight(f);
                } else {
                    translateCoverFirst.cutFromLeft(1 - f);
                }
            }
        });
        anim.setDuration(duration / 2);
        // Starts the first stage; listener1 launches the second stage, and listener2 ends the
        // whole transition.
        PageAnimationLauncher.startAnimationForView(outLayout1, anim, listener1);
    }

    /**
     * FrameLayoutを継承した自作class
     * 左右に指定の横幅を分割する機能を持つ。
     */
    class CutLayout extends FrameLayout {
        /**
         * l and r are the clip edges in this half's own pixels, starting at 0 and w, so the whole
         * half shows until a cut is applied.
         */
        int l = 0;
        int r = 0;

        int w;

        public CutLayout(Context c, int w) {
            super(c);
            l = 0;
            this.w = w;
            r = w;
        }

        /**
         * f is a fraction of the width: 0.5 with w 540 moves the left edge to 270. Only l changes,
         * so any earlier right cut is kept.
         */
        public void cutFromLeft(float f) {
            l = (int) (f * w);
            invalidate();
        }

        /**
         * Sets the right clip edge; f = 1 shows up to the full width, and f = 0 hides everything.
         */
        public void cutFromRight(float f) {
            r = (int) (f * w);
            invalidate();
        }

        /**
         * 左右しきい値を設定して、その外を表示しないようにする。
         * 
         * {@inheritDoc}
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Children draw only between l and r; once l reaches r, the clip is empty and nothing
            // is drawn.
            canvas.clipRect(l, 0, r, canvas.getHeight());
            super.dispatchDraw(canvas);
        }
    }

    /**
     * public constructor
     */
    public PageAnimationProcess(Context context) {
        super(context);
    }
}

/*
 * Draws a row of indicator pictures, one per item, centered horizontally in the node's rect. The
 * current item uses the focused picture and the others use the plain one. Both images load through
 * loaders started in loadContent. Until a loader yields a drawable, its slots stay empty but still
 * take up space. Linked-panel changes move the current item, and deleteContent or onDelete release
 * both loaders.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import com.cybetec.calc.node.ui.UINodeIndicatorPictures;
import com.cybetec.ui.CreationMonitor;
import com.cybetec.ui.ImageLoader;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.ILoadContent;
import com.cybetec.util.text.TextViewUtils;
import com.cybetec.util.thread.BackgroundThread;

public class DrawPicturesIndicator extends DrawObjectBase<UINodeIndicatorPictures> implements ILifeCycle, ILoadContent {

    private ImageLoader bgImageLoader;
    private ImageLoader bgFocusedImageLoader;

    private Matrix drawMatrix = new Matrix();

    public DrawPicturesIndicator(UIContainerView parent, UINodeIndicatorPictures node) {
        super(parent, node);
    }

    @Override
    public void loadContent(CreationMonitor creationMonitor, BackgroundThread thread) {
        bgImageLoader = new ImageLoader(node.picture, 0, 0);
        // Each loader repaints the parent when its bitmap arrives, because the first draw may
        // happen before loading ends.
        bgImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {

            @Override
            public void onUpdate(BitmapDrawable drawable) {
                invalidate();
            }
        });
        bgImageLoader.setMonitor(creationMonitor, thread);
        bgImageLoader.run();

        bgFocusedImageLoader = new ImageLoader(node.focusedPicture, 0, 0);
        bgFocusedImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {

            @Override
            public void onUpdate(BitmapDrawable drawable) {
                invalidate();

            }
        });
        bgFocusedImageLoader.setMonitor(creationMonitor, thread);
        bgFocusedImageLoader.run();
    }

    @Override
    public void deleteContent() {
        // The null checks let this run before loadContent, or more than once.
        if (bgImageLoader != null) {
            bgImageLoader.destroy();
            bgImageLoader = null;
        }
        if (bgFocusedImageLoader != null) {
            bgFocusedImageLoader.destroy();
            bgFocusedImageLoader = null;
        }
    }

    @Override
    public boolean isStaticContent() {
        return true;
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
    	if(!needDraw) return;
        BitmapDrawable bgDrawable = null;
        BitmapDrawable focusedDrawable = null;

        if (bgImageLoader != null) {
            bgDrawable = bgImageLoader.getDrawable();
        }

        if (bgFocusedImageLoader != null) {
            focusedDrawable = bgFocusedImageLoader.getDrawable();
        }

        int h = node.rect.height();
        // Each width keeps the picture's aspect ratio at the rect's height; with h 20, a 10x10
        // picture gives wBg 20 and a 20x10 focused picture gives wFocus 40.
        int wBg = (h * node.picture.width) / node.picture.height;
        int wFocus = (h * node.focusedPicture.width) / node.focusedPicture.height;
        int padding = wBg / 2;

        // The total width is count-1 plain slots, one focused slot and count-1 gaps of half the
        // plain width; for count 3 and the numbers above it is 20*2+40+10*2 = 100, so in a
        // 200-wide rect at left 0 the first slot starts at 50.
        int w = wBg * (node.count - 1) + wFocus + padding * (node.count - 1);
        int c = node.rect.left + ((node.rect.width() - w) / 2);

        for (int i = 0; i < node.count; i++) {

            // The matrix moves the origin to the slot, which is why the bounds below start at 0.
            drawMatrix.setTranslate(c, node.rect.top);

            BitmapDrawable drawable = null;
            // node.current is 1-based, so item i is the focused one when i equals current minus
            // one.
            if (i == (node.current - 1)) {
                drawable = focusedDrawable;
                // The x position advances even when the drawable is missing, which keeps the later
                // slots in place.
                c += wFocus + padding;
                if (drawable != null) {
                    drawable.setBounds(0, 0, wFocus, h);
                }
            } else {
                drawable = bgDrawable;
                c += wBg + padding;
                if (drawable != null) {
                    drawable.setBounds(0, 0, wBg, h);
                }
            }

            // A drawable whose bitmap has been recycled is skipped.
            if (drawable != null && !drawable.getBitmap().isRecycled()) {
                int state = canvas.getSaveCount();

                canvas.save();
                canvas.concat(drawMatrix);

                drawable.draw(canvas);

                canvas.restoreToCount(state);
            }
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onLinkedPanelChanged(int linkedPageUid, int linkedPanelUid, int linkedPanelIndex,
            String linkedPanelName) {
        if (TextViewUtils.checkLinkedPanel(node.link, linkedPageUid, linkedPanelName)) {
            // Stores the linked panel's index directly as the current item and repaints.
            node.current = linkedPanelIndex;
            invalidate();
        }
    }
    @Override
    public void onDelete(){
        deleteContent();
    }

}

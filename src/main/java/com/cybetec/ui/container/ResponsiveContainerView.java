/*
 * Drives a scroll effect inside a container. fillNodes picks the first DrawImage among the
 * painters and the first child view. onScroll then moves the image's top edge to the scroll offset
 * and fades that child out over three quarters of the container's height. onScroll dereferences
 * the image, so fillNodes must have found one.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.view.View;

import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.ui.container.draw.DrawImage;
import com.cybetec.ui.container.draw.DrawObjectBase;

public class ResponsiveContainerView extends SimpleContainerView {
    DrawImage image;
    View fadeContainer;
    float fadeHeight;

    public ResponsiveContainerView(Context context, UINodeContainer node, PageContainerView pageView) {
        super(context, node, pageView);

        fadeHeight = mNodeContainer.rect.height() * 0.75f;
    }

    @Override
    protected void fillNodes() {
        super.fillNodes();

        for (DrawObjectBase object : painters) {
            if (object instanceof DrawImage) {
                image = (DrawImage) object;
                break;
            }
        }

        if (getChildCount() > 0) {
            fadeContainer = getChildAt(0);
        }
    }

    public void onScroll(int scrollY) {
        image.getRect().top = scrollY;
        // The image is drawn only while its top is still above its bottom, so it stops drawing
        // once the scroll passes its height.
        image.needDraw = image.getRect().top < image.getRect().bottom;

        if (fadeContainer != null) {
            // Example: height 400 gives fadeHeight 300. scrollY 150 gives alpha 0.5, scrollY of
            // 300 or more gives 0, and negative offsets clamp to 1.
            float p2 = (1 - scrollY / fadeHeight);
            float alpha = Math.min(Math.max(p2, 0.0f), 1.0f);

            fadeContainer.setAlpha(alpha);
        }

        invalidate();
    }
}

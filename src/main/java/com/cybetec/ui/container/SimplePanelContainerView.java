/*
 * Panel whose node's visible flag is kept in step with the view's visibility. show and hide flip
 * both and notify onScreenChanged. A panel is matched by panel id plus article id. It can render
 * itself into a bitmap that includes its margins on the parent's background colour.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.cybetec.calc.node.ui.UINodeContainerPanel;
import com.cybetec.ui.ContainerUtils;

public class SimplePanelContainerView extends SimpleContainerView {
    private UINodeContainerPanel mNode;

    public SimplePanelContainerView(Context context, UINodeContainerPanel node, PageContainerView pageView) {
        super(context, node, pageView);
        mNode = node;
        // The initial visibility comes from the node, so a panel built hidden takes no layout
        // space until show is called.
        if (!mNode.visible)
            setVisibility(GONE);
    }

    public boolean check(int panelId, String articleId) {
        // TextUtils.equals treats two null article ids as a match.
        return mNode.panelId == panelId &&
                TextUtils.equals(articleId, mNode.articleId);
    }

    public void show() {
        // The guard lets repeated show calls do nothing, so onScreenChanged and the focus move run
        // once per transition.
        if (!mNode.visible) {
            mNode.visible = true;
            setVisibility(VISIBLE);
            onScreenChanged(true);

            // Move focus to the panel that was just shown
            ContainerUtils.onFocusObtained(this, true, false);
        }
    }

    public void hide() {
        if (mNode.visible) {
            mNode.visible = false;
            setVisibility(GONE);
            onScreenChanged(false);
        }
    }

    public int getPanelId() {
        return mNode.panelId;
    }

    public Bitmap takeScreenshot() {
        Bitmap resultScreenshot = null;
        try {
            // Example: a 300x200 view with 10 px margins on every side gives a 320x220 bitmap. The
            // background is filled, then the canvas is shifted so the view lands inside the
            // margins.
            resultScreenshot = Bitmap.createBitmap(getWidth() + mNode.margins.horizontal(),
                    getHeight() + mNode.margins.vertical(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(resultScreenshot);
            canvas.drawColor(mNode.parentBGColor);
            canvas.translate(mNode.margins.left, mNode.margins.top);

            draw(canvas);
        } catch (OutOfMemoryError e) {
        }

        // Null is returned when the bitmap cannot be allocated.
        return resultScreenshot;
    }
}

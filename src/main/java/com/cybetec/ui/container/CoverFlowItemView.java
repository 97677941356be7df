/*
 * Draws one cover-flow entry as a container view whose transform is set from outside. In disco
 * mode it applies a 3D camera rotation about the view centre; otherwise it applies a shift and
 * then a scale. Touches reach the base container only while the item is marked active.
 * Linked-panel changes that match this item's link and position are passed to the owning
 * CoverFlowItem, which must first be set with setParent.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.ui.container.interfaces.ILinkToPanel;
import com.cybetec.ui.coverflow.CoverFlow;
import com.cybetec.util.text.TextViewUtils;

public class CoverFlowItemView extends SimpleContainerView implements ILinkToPanel {
    private float mScaleX = 1f, mScaleY = 1f;
    private float mShiftX = 0, mShiftY = 0;
    private float mRotation = 90;
    private int mOffset = 0;
    private int mIndex;
    private boolean mIsActive;
    private boolean mIsDisco;
    private CoverFlow.CoverFlowItem mParent;

    public CoverFlowItemView(Context context, UINodeContainer node, PageContainerView pageView, int index) {
        super(context, node, pageView);
        mIndex = index;
    }

    public void setParent(CoverFlow.CoverFlowItem parent) {
        this.mParent = parent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When inactive this returns false without asking the base class, so the item neither
        // handles nor intercepts touches.
        return mIsActive && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mIsActive && super.onInterceptTouchEvent(ev);
    }

    public void setActive(boolean active) {
        this.mIsActive = active;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mIsDisco) {
            Camera camera = new Camera();
            camera.translate(0, 0, 200);
            // A non-negative offset rotates by +mRotation and a negative one by -mRotation, so
            // items on either side of centre turn opposite ways. The camera is pushed 200 units
            // back before it rotates.
            if (mOffset >= 0) {
                camera.rotateY(mRotation);
            } else if (mOffset < 0) {
                camera.rotateY(-mRotation);
            }
            camera.save();
            Matrix matrix = new Matrix();
            camera.getMatrix(matrix);
            // The pre- and post-translate by half the size move the rotation pivot from the
            // top-left corner to the centre. For example, a 200x100 view is shifted by (-100,-50)
            // before the camera matrix and by (100,50) after it.
            matrix.preTranslate(-this.getWidth() / 2, -this.getHeight() / 2);
            matrix.postTranslate(this.getWidth() / 2, this.getHeight() / 2);
            camera.restore();
            canvas.concat(matrix);
        } else {
            // The translate is applied before the scale, so the shift is in unscaled pixels and
            // the content scales about the shifted origin.
            canvas.translate(mShiftX, mShiftY);
            canvas.scale(mScaleX, mScaleY);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    protected void setDisco(boolean disco) {
        mIsDisco = disco;
    }

    public void setScale(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    public float getCoverFlowScaleX() {
        return this.mScaleX;
    }

    public float getCoverFlowScaleY() {
        return this.mScaleY;
    }

    public void setTranslate(float shiftX, float shiftY) {
        this.mShiftX = shiftX;
        this.mShiftY = shiftY;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }

    public void setRotation(float rotation) {
        this.mRotation = rotation;
    }

    @Override
    public float getRotation() {
        return mRotation;
    }

    /**
     * Returns only the horizontal scale, the same value as getCoverFlowScaleX.
     */
    public float getDrawScale() {
        return mScaleX;
    }

    public void simulateClick() {
        // Runs the container's click node as though it had been tapped, and does nothing when the
        // container has no click node.
        TouchNode node = mNodeContainer.findClickNode();
        if (node != null) {
            handleTouchNode(node);
        }
    }

    @Override
    public void onLinkedPanelChanged(int panelId, int position, int positionEnd, String panelArticle) {
        // The parent is notified only when the change is to the linked panel and to exactly this
        // item's linked position. mParent must already be set by then.
        if (TextViewUtils.checkLinkedPanel(mNodeContainer.link, panelId, panelArticle)) {
            if(position == mNodeContainer.link.position) {
                mParent.onLinkedPanelChanged();
            }
        }
    }

    public int getIndex() {
        return mIndex;
    }
}

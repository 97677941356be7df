/*
 * Draws nothing; it starts media playback through the parent's touch handling when its node newly
 * enters active focus.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;

import com.cybetec.calc.node.ui.UINodePlayMedia;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IFocus;

public class DrawPlayMedia extends DrawObjectBase<UINodePlayMedia> implements IFocus {

    public DrawPlayMedia(UIContainerView parent, UINodePlayMedia node) {
        super(parent, node);

        this.node = node;
    }

    @Override
    public void onFocusObtained(boolean isInActiveFocus, boolean isInOldFocus) {
        // Fires only on the transition into active focus. onlyNewPlay is set just for the
        // handleTouchNode call and cleared afterwards.
        if (isInActiveFocus && !isInOldFocus) {
            node.touchNode.onlyNewPlay = true;
            mParent.handleTouchNode(node.touchNode);
            node.touchNode.onlyNewPlay = false;
        }

    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
    }
}

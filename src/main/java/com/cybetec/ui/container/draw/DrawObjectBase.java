/*
 * Shared base for objects drawn onto a UIContainerView. It holds the node and reacts to
 * visibility, linked-panel, dynamic-focus and plug-in events by updating focus or needDraw and
 * then redrawing the parent. Subclasses supply drawOnCanvas and may override onFocusChanged.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.cybetec.calc.node.ui.UINodeDrawObject;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.ui.VisibilityControllerGlobal;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IDynamicFocusView;
import com.cybetec.ui.container.interfaces.ILinkToPanel;
import com.cybetec.ui.container.interfaces.IPlugInUpdated;
import com.cybetec.util.text.TextViewUtils;

public abstract class DrawObjectBase<T extends UINodeDrawObject> implements
        ILinkToPanel, IDynamicFocusView, IPlugInUpdated {

	/**
	 * changeVisibility clears this when the node is hidden, and subclasses check it before
	 * drawing.
	 */
	public boolean needDraw = true;
    protected UIContainerView mParent;
    protected T node;

    DrawObjectBase(UIContainerView parent, T node) {
        mParent = parent;
        this.node = node;
        // Initial focus is computed only for nodes that have a focus state; for other nodes it is
        // false.
        node.currentFocus = node.haveFocusState
                && node.inFocus(mParent.getPageContainer());
    }
    public void changeVisibility(VisibilityControllerGlobal visibilityController){
    	// Nodes with a visibleFlag of zero or less are not controlled here and keep their current
    	// needDraw.
    	if (node.visibleFlag > 0) {
    		boolean visibility = visibilityController.getVisibility(node);
    		// The parent is invalidated only when the value flips, which avoids redundant redraws.
    		if(visibility && !needDraw){
        		needDraw = true;
        		invalidate();
        	} else if (!visibility && needDraw){
        		needDraw = false;
        		invalidate();
        	}
    	}
    }
    @Override
    public void onLinkedPanelChanged(int linkedPageUid, int linkedPanelUid,
            int linkedPanelIndex, String linkedPanelName) {
        if (node.haveFocusState
                && TextViewUtils.checkLinkedPanel(node.link, linkedPageUid, linkedPanelName)) {
            // Focus holds when the linked panel's uid equals the position stored in the node's
            // link.
            updateFocus(linkedPanelUid == node.link.position);
        }

    }

    @Override
    public void onDynamicFocusChanged(int uid) {
        if (node.haveFocusState && node.dynamicFocus != null && node.dynamicFocus.id == uid) {
            updateFocus(node.dynamicFocus.inFocus(mParent.getPageContainer()));
        }
    }

    private void updateFocus(boolean newValue) {
        // onFocusChanged runs only on a real change, so repeated events with the same value cause
        // no repaint.
        if (node.currentFocus != newValue) {
            node.currentFocus = newValue;
            onFocusChanged();
        }
    }
    @Override
    public void onPlugInUpdated(GMPlugIn plugIn) {
        // The match is by reference, so only the plug-in instance attached to this node causes a
        // redraw.
        if (node.plugIn != null && node.plugIn == plugIn) {
            invalidate();
        }
    }
    protected void onFocusChanged() {
        invalidate();
    }

    /**
     * Redraws the whole parent container, not just this object's rect.
     */
    protected void invalidate() {
    	mParent.invalidate();
    }

    abstract public void drawOnCanvas(Canvas canvas);

    public Rect getRect() {
        return node.rect;
    }
}

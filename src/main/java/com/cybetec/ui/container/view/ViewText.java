/*
 * Shows a text node's styled, aligned text, sends taps on link spans to the container, and
 * restyles itself when a linked panel or dynamic focus changes. nodeText.currentFocus holds the
 * current focus state, shared by the constructor, updateFocus and both change callbacks, and
 * updateFocus restyles only when that state actually flips.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.cybetec.calc.node.ui.UINodeText;
import com.cybetec.ui.Environment;
import com.cybetec.ui.VisibilityControllerView;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IDynamicFocusView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.ILinkToPanel;
import com.cybetec.util.parser.LinkSpan;
import com.cybetec.util.text.TextViewUtils;

public class ViewText extends AppCompatTextView implements ILinkToPanel, IDynamicFocusView, ILifeCycle {

    private UIContainerView mParent;

    UINodeText nodeText;
    VisibilityControllerView visibilityController;

    public ViewText(final Context context, UIContainerView parent, final UINodeText node) {
        super(context);
        mParent = parent;
        nodeText = node;
        // Focus is stored before styling, the same order updateFocus uses when the state changes.
        nodeText.currentFocus = node.inFocus(mParent.getPageContainer());
        TextViewUtils.setTextStyle(this, node);
        TextViewUtils.setAlignedText(this, nodeText, node.text, true);
        // Created only for a positive visibleFlag; onDelete destroys it.
        if (node.visibleFlag > 0) {
            visibilityController = new VisibilityControllerView(this, node);
        }

        setMovementMethod(new LinkMovementMethod(){
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                // On finger up over a link span, its text is published on the Environment
                // singleton for the duration of openHyperlink and cleared afterwards; the event
                // still goes on to the base method.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    LinkSpan span = TextViewUtils.findLinkSpan(widget, buffer, event);
                    if(span != null) {
                        Environment.getInstance().hrefText = span.getText();
                        mParent.getMagContainer().openHyperlink(span.getLink());
                        Environment.getInstance().hrefText = null;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Non-scrolling nodes drop move events, returning false so the text does not
                    // scroll with drags.
                    if (!node.scroll) {
                        return false;
                    }
                }
                return super.onTouchEvent(widget, buffer, event);
            }});
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDelete() {
        if (visibilityController != null) {
            visibilityController.destroy();
        }
    }

    private void updateFocus(boolean inFocus) {
        // No restyle or redraw when the state is unchanged.
        if (nodeText.currentFocus != inFocus) {
            nodeText.currentFocus = inFocus;
            TextViewUtils.setTextStyle(this, nodeText);
            invalidate();
        }
    }

    @Override
    public void onLinkedPanelChanged(int _id, int panel, int createdPanelId, String parentPanelFlag) {
        // Only nodes with a focus state react; they count as focused when the linked panel's
        // position equals the new panel.
        if (nodeText.haveFocusState
                && TextViewUtils.checkLinkedPanel(nodeText.link, _id, parentPanelFlag)) {
            updateFocus(panel == nodeText.link.position);
        }
    }

    @Override
    public void onDynamicFocusChanged(int focusId) {
        // Needs both a focus state and a dynamic focus definition, and reacts only to changes for
        // that definition's id.
        if (!nodeText.haveFocusState) {
            return;
        }
        if (nodeText.dynamicFocus == null){
            return;
        }
        if (nodeText.dynamicFocus.id == focusId) {
            updateFocus(nodeText.dynamicFocus.inFocus(mParent.getPageContainer()));
        }
    }
}

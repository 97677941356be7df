/*
 * Serves as the root container of a page. After the base class builds and fills the child views,
 * it creates a global visibility controller whose onChanged walks the whole view tree. That walk
 * updates the active flags of touch nodes and the visibility of draw objects. An ACTION_UP that
 * lands where the touched children report bit 0 clear closes the soft keyboard. The page also
 * records registered view ids and resolves the next id in the node container's tab order.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.VisibilityControllerGlobal;
import com.cybetec.ui.container.draw.DrawObjectBase;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.device.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

public class PageContainerView extends SimpleContainerView implements ILifeCycle {
    private BasePageContainerView mParentView;
    private VisibilityControllerGlobal mVisibilityController;
    private List<Integer> mViewIds = new ArrayList<>();

    public PageContainerView(Context context, UINodeContainer node, BasePageContainerView parentView) {
        super(context, node);
        mParentView = parentView;
        // The page root is its own page view, so code that reads mPageView from any container in
        // the tree reaches this instance.
        mPageView = this;
    }

    @Override
    public void createViews() {
        super.createViews();

        // The controller is only assigned here, so onDelete relies on createViews having run
        // first.
        mVisibilityController = new VisibilityControllerGlobal() {
            @Override
            public void onChanged() {
                PageContainerView.changeVisibility(PageContainerView.this, this);
            }
        };
    }

    public BasePageContainerView getParentView() {
        return mParentView;
    }

    @Override
    public void onDelete() {
        mVisibilityController.destroy();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    public void loadDataImages() {
        onScreenChanged(true);
    }

    public void unloadDataImages() {
        onScreenChanged(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean r = super.onTouchEvent(ev);
        closeKeyboardOnClickOutside(ev);

        // Every touch is consumed here unless the page is floating in mode 2.
        return mParentView.getPage().m.floating != 2 || r;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        closeKeyboardOnClickOutside(ev);
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Both onInterceptTouchEvent and onTouchEvent call this. Only ACTION_UP is checked, so down
     * and move events never close the keyboard.
     */
    private void closeKeyboardOnClickOutside(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            int eventsStatus = ContainerUtils.getChildrenTouchEvents(this, (int) ev.getX(), (int) ev.getY());
            if ((eventsStatus & 1) == 0) {
                KeyboardUtils.closeKeyboard(getContext());
            }
        }
    }

    /**
     * Registers a view id.
     *
     * @param viewId - The Id of the view
     * @return true if it's a new viewId, false otherwise
     */
    public boolean addViewId(int viewId) {
        // The contains check makes registration reject duplicates and keeps ids in first-seen
        // order.
        if (mViewIds.contains(viewId))
            return false;

        mViewIds.add(viewId);
        return true;
    }

    /**
     * Example with tabOrder [5, 8, 3]: viewId 8 gives index 1, which is below size 2, so 3 is
     * returned. viewId 3 is the last entry and any unknown id gives index -1, so both return -1.
     */
    public int getNextViewId(int viewId) {
        int index = mNodeContainer.tabOrder.indexOf(viewId);
        int size = mNodeContainer.tabOrder.size() - 1;
        if (index >= 0 && index < size)
            return mNodeContainer.tabOrder.get(index + 1);

        return -1;
    }

    /**
     * Recurses into every ViewGroup descendant, including nested UIContainerViews. Touch nodes
     * whose visibleFlag is 0 or less keep their current active value.
     */
    private static void changeVisibility(ViewGroup containerView, VisibilityControllerGlobal controller) {
        if (containerView instanceof UIContainerView) {
            UIContainerView uiContainerView = (UIContainerView) containerView;
            // change Visibility for TouchNodes
            for (TouchNode node : uiContainerView.mNodeContainer.touchChilds) {
                if (node.visibleFlag > 0) {
                    node.active = controller.getVisibility(node);
                }
            }
            // change Visibility for DrawObjects
            for (DrawObjectBase DrawObjectBase : uiContainerView.painters) {
                DrawObjectBase.changeVisibility(controller);
            }
        }
        // dive into the subviews.
        for (int i = 0; i < containerView.getChildCount(); i++) {
            View child = containerView.getChildAt(i);
            if (child instanceof ViewGroup)
                changeVisibility((ViewGroup) child, controller);
        }
    }
}

/*
 * Shows the children of a scroll container node as a CoverFlow carousel, with one
 * CoverFlowItemView per child. createViews builds the items, reverses them and mirrors the start
 * index when the node is inverse, and passes them to CoverFlow. The flow calls onItemChanged,
 * which saves the position on the page stack and reports 1-based slide and article indices to the
 * page container.
 */
package com.cybetec.ui.container;

import android.content.Context;

import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.ui.Environment;
import com.cybetec.ui.container.interfaces.IWholeScreen;
import com.cybetec.ui.coverflow.CoverFlow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoverFlowContainerView extends UIContainerView implements IWholeScreen, CoverFlow.OnItemChangeListener {

    private final UINodeContainerScroll mNode;

    private CoverFlow mFlow;

    public CoverFlowContainerView(Context context, UINodeContainerScroll node, PageContainerView pageView) {
        super(context, node, pageView);
        mNode = node;
    }

    @Override
    public void createViews() {
        super.createViews();

        List<CoverFlowItemView> views = new ArrayList<CoverFlowItemView>();
        boolean disco = mNode.scrollType == UINodeContainerScroll.SCROLL_TYPE_DISCO;
        for (int i = 0; i < mNode.childs.size(); i++) {
            UINodeContainer childNode = (UINodeContainer)mNode.childs.get(i);
            CoverFlowItemView item = new CoverFlowItemView(mContext, childNode, mPageView, i);
            item.setDisco(disco);
            views.add(item);
            item.createViews();
        }

        if (mNode.inverse) {
            Collections.reverse(views);
            // Mirrors the start index to match the reversed list; with 5 items, a start of 1
            // becomes 3.
            mNode.start = views.size() - 1 - mNode.start;
        }
        
        mFlow = new CoverFlow(mContext, mNode.rect.width(), views, mNode.scrollType, mNode.start);
        mFlow.setItemChangeListener(this);
        addView(mFlow);
    }

    @Override
    public void onItemChanged(int idx) {
    	// save the current scroll position.
        Environment.getInstance().getPageStack().saveScroll(mNode.pageId, mNode.panelId, mNode.articleId, idx);

        // slide : idx 0부터 index 1부터
        int slideIndex = idx + 1;
        
        int articleIndex;
        
        if (mNode.inverse) {
            // Maps the reversed position back to the original 1-based order; with 5 children, idx
            // 0 gives article 5 and idx 4 gives article 1.
            articleIndex = mNode.childs.size() - idx;
        } else {
            articleIndex = idx + 1;
        }
        
        getPageContainer().linkedPanelChanged(mNode.panelId, slideIndex, articleIndex, mNode.articleId);
    }
}

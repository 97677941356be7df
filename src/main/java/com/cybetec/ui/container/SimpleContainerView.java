/*
 * Fills the nodes right after base view creation, so a subclass that overrides fillNodes sees the
 * children that super.createViews made.
 */
package com.cybetec.ui.container;

import android.content.Context;

import com.cybetec.calc.node.ui.UINodeContainer;

public class SimpleContainerView extends UIContainerView {
    public SimpleContainerView(Context context, UINodeContainer node, PageContainerView pageView) {
        super(context, node, pageView);
    }

    public SimpleContainerView(Context context, UINodeContainer node) {
        super(context, node);
    }

    @Override
    public void createViews() {
        super.createViews();

        fillNodes();
    }
}

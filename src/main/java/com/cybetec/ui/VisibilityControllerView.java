/*
 * Shows or hides one View from the base result, using INVISIBLE so a hidden view keeps its layout
 * space; mView is set before init because init may already report a change.
 */
package com.cybetec.ui;

import android.view.View;

import com.cybetec.calc.node.ExternalVisibility;

public class VisibilityControllerView extends VisibilityController {

    private View mView;

    public VisibilityControllerView(View arView, ExternalVisibility alFlags) {
        super(alFlags);
        mView = arView;
        init();
    }

    @Override
    public void onVisibilityChanged(boolean arIsVisible) {
        super.onVisibilityChanged(arIsVisible);
        mView.setVisibility(arIsVisible
                ? View.VISIBLE
                : View.INVISIBLE);
    }

}

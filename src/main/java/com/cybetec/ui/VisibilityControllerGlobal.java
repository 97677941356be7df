/*
 * With all seven flag bits set (127), forwards every listener event to onChanged instead of the
 * change-only onVisibilityChanged, leaving callers to evaluate flags through the public
 * getVisibility.
 */
package com.cybetec.ui;

import com.cybetec.calc.node.ExternalVisibility;

public class VisibilityControllerGlobal extends VisibilityController {

    private static final int FLAG = 127;

    public VisibilityControllerGlobal() {
        super(new ExternalVisibility(FLAG));
        init();
    }

    @Override
    public boolean getVisibility(ExternalVisibility flags) {
        return super.getVisibility(flags);
    }

    @Override
    protected void updateVisibility() {
        onChanged();
    }

    public void onChanged() {
        // do nothing
    }
}

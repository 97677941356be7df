/*
 * Exposes a size rectangle plus horizontal and vertical scroll positions.
 */
package com.cybetec.ui.container.interfaces;

import android.graphics.Rect;

public interface IScreenPosition {
    Rect getSizeRect();
    int getScrollXPos();
    int getScrollYPos();
}

/*
 * Zoom target whose UINodeContainerZoom is assigned after construction, so uiNode starts null.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.calc.node.ui.UINodeContainerZoom;

public class TouchNodeZoomPanel extends TouchNode {
  public TouchNodeZoomPanel(Rect rect, int event, int deep) {
    super(rect, event, deep);
  }

  public UINodeContainerZoom uiNode;
}

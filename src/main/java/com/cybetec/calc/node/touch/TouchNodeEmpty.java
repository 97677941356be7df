/*
 * Touch target with nothing beyond the base fields.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

public class TouchNodeEmpty extends TouchNode {

  public TouchNodeEmpty(Rect rect, int event, int deep) {
    super(rect, event, deep);
  }
}

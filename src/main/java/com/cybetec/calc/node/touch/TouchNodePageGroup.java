/*
 * Touch target carrying only a page group number besides the base fields.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

public class TouchNodePageGroup extends TouchNode {

  public int group;

  public TouchNodePageGroup(Rect rect, int event, int deep, int group) {
    super(rect, event, deep);
    this.group = group;
  }
}

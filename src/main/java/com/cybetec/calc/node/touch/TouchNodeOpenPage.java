/*
 * Touch target that stores a page number, with no other fields.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

public class TouchNodeOpenPage extends TouchNode {
  public int pageNumber;

  public TouchNodeOpenPage(Rect rect, int event, int deep, int pageNumber) {
    super(rect, event, deep);
    this.pageNumber = pageNumber;
  }
}

/*
 * Page scroll target with only the base fields; the tnScrollPage fields of other nodes point to
 * one.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

public class TouchNodeScrollPage extends TouchNode {
  public TouchNodeScrollPage(Rect rect, int event, int deep) {
    super(rect, event, deep);
  }
}

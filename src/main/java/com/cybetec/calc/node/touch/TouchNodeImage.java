/*
 * Image target: the constructor stores articleIdStr in hash, and id keeps the second argument.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

public class TouchNodeImage extends TouchNode {


  public TouchNodeImage(Rect rect, int event, int deep, String articleIdStr,
      String id) {
    super(rect, event, deep);
    hash = articleIdStr;
    this.id = id;
  }

  public String id;
  public String hash;
}

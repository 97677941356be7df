/*
 * Drag target for a page, storing its id and type; the constructor leaves tnScrollPage null.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

public class TouchNodeDragPage extends TouchNode {

  public int pageId;
  public int pageType;
  public TouchNodeScrollPage tnScrollPage;


  public TouchNodeDragPage(Rect rect, int event, int deep,
      int pageId, int pageType) {
    super(rect, event, deep);
    this.pageId = pageId;
    this.pageType = pageType;
  }

}

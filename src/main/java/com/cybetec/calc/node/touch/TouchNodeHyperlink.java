/*
 * Link target built from a link string; the other three fields start as false or zero.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

public class TouchNodeHyperlink extends TouchNode {
  public String link;
  public boolean isWebSearch;
  public int linkedPage;
  public int externalBrowser;

  public TouchNodeHyperlink(Rect rect, int event, int deep, String link) {
    super(rect, event, deep);
    this.link = link;
  }

}

/*
 * Open or close request: what picks PAGE or PANEL, action picks OPEN, CLOSE or OPEN_CLOSE, and id
 * names the target. Neither the constructor nor the two factories check these values; each factory
 * builds a page request and sets one extra field.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

public class TouchNodeOpenClose extends TouchNode {
  public boolean forgetCollection;

  public String collection;
  public String newCollection;
  public String article;
  public String newId;
  public String comboBoxPageId;
  public int pageType;

  public int id;
  public int what;
  public int action;
  /**
   * Defaults to -1 so an unset speed differs from any assigned speed of zero or more.
   */
  public int animationSpeed = -1;
  public int fling;
  public boolean updateBaseValues;
  public boolean hideAutomatically;

  public static final int OPEN        = 0;
  public static final int CLOSE       = 1;
  public static final int OPEN_CLOSE  = 2;

  public static final int PAGE  = 0;
  public static final int PANEL = 1;

  public TouchNodeOpenClose(Rect rect, int event, int deep, int what, int action, int id) {
    super(rect, event, deep);
    this.action = action;
    this.what = what;
    this.id = id;
  }

  public static TouchNodeOpenClose createOpenPage(Rect rect, int event, int deep, int id, boolean forget) {
    // Passes PAGE and OPEN, so what and action are both 0.
    TouchNodeOpenClose tn = new TouchNodeOpenClose(rect, event, deep, PAGE, OPEN, id);
    tn.forgetCollection = forget;
    return tn;
  }


  public static TouchNodeOpenClose createClosePage(Rect rect, int event, int deep, int id, int pageType) {
    TouchNodeOpenClose tn = new TouchNodeOpenClose(rect, event, deep, PAGE, CLOSE, id);
    tn.pageType = pageType;
    return tn;
  }
}

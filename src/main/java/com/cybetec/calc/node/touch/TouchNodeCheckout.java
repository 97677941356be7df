/*
 * Checkout target recording a page id and a payment type; the constants below name the values 0
 * and 1, and the constructor does not check type against them.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

public class TouchNodeCheckout extends TouchNode {

  public int pageId;
  public int type;

  public static final int PAY_PAL      = 0;
  public static final int CREDIT_CARD  = 1;

  public TouchNodeCheckout(Rect rect, int event, int deep, int type, int pageId) {
    super(rect, event, deep);
    this.type = type;
    this.pageId = pageId;
  }
}

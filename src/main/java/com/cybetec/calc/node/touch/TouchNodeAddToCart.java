/*
 * Cart touch target that carries a field's Data and the id of the page holding that data, both set
 * at construction.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.model.data.Data;

public class TouchNodeAddToCart extends TouchNode {

  public TouchNodeAddToCart(Rect rect, int event, int deep, Data fieldData, int panelPageId) {
    super(rect, event, deep);
    data = fieldData;
    pageId = panelPageId;
  }

  public Data data;
  public int pageId; // page Id that contains the data
}

/*
 * Panel scroll target given by id and article; the constructor leaves linkToAnotherPage false and
 * tnScrollPage null.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

public class TouchNodeScrollPanel extends TouchNode {

  public int panelId;
  public String panelArticle;
  public boolean linkToAnotherPage;
  public TouchNodeScrollPage tnScrollPage;


  public TouchNodeScrollPanel(Rect rect, int event, int deep,
      int panelId, String panelArticle) {
    super(rect, event, deep);
    this.panelId = panelId;
    this.panelArticle = panelArticle;
  }

}

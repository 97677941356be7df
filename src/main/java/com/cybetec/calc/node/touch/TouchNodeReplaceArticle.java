/*
 * Target naming a panel by id and article plus a second article string; the constructor takes them
 * in the order panelId, panelArticle, article.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

public class TouchNodeReplaceArticle extends TouchNode {

  public String article;
  public String panelArticle;
  public int panelId;

  public TouchNodeReplaceArticle(Rect rect, int event, int deep,
      int panelId, String panelArticle, String article) {
    super(rect, event, deep);
    this.panelId = panelId;
    this.panelArticle = panelArticle;
    this.article = article;
  }
}

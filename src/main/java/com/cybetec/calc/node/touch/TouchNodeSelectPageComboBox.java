/*
 * Target that copies the combo box page id, level and filter from the origin article's page
 * settings, together with that article's id.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.model.template.article.Article;

public class TouchNodeSelectPageComboBox extends TouchNode {

  public final int pageId;
  public int level;
  public int filterType;
  public String articleId;

  public TouchNodeSelectPageComboBox(Rect rect, int event, int deep, Article originArticle) {
    super(rect, event, deep);

    // originArticle, its page and page.b must all be non-null, or construction throws.
    pageId = originArticle.page.b.comboboxPageId;
    level = originArticle.page.b.comboboxLevel;
    articleId = originArticle.id;
    filterType = originArticle.page.b.comboboxFilter;
  }

}

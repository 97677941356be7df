/*
 * Base for every touchable region: the constructor stores the hit rectangle, event bits and depth,
 * and subclasses add the fields their own action needs.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.calc.node.ExternalVisibility;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.page.Page;

import java.util.ArrayList;
import java.util.List;

public abstract class TouchNode extends ExternalVisibility {

  public Rect rect;
  public int event;
  public int deep;
  public boolean flash;

  TouchNode(Rect rect, int event, int deep) {
    this.rect = rect;
    this.event = event;
    this.deep = deep;
    // Flash is true when any of the lowest three event bits is set: event 5 gives 5 & 7 = 5, so
    // true, while event 8 gives 0, so false.
    flash = (event & 7) > 0;
  }

  public String articleId;
  public Page fromPage;
  public void initFromArticle(Article a) {
  }

  public boolean active = true;

  public List<UINode> clickNodes; // can be used to highlight when clicking on the touch node
  public boolean hasClickNodes() {
    return clickNodes != null;
  }
  public void addClickNode(UINode uiNode) {
    // The list is created on the first add, so hasClickNodes stays false until then.
    if (clickNodes == null)
      clickNodes = new ArrayList<UINode>();
    clickNodes.add(uiNode);
  }

  public AnalyticsEventInfo analyticsClick;
  public boolean overrideAnalyticsClick() {
    return false;
  }
  public String soundTap;
}

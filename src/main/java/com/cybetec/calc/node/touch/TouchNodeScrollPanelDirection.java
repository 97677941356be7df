/*
 * Panel scroll target that adds a direction value to the panel id and article passed up to
 * TouchNodeScrollPanel.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

public class TouchNodeScrollPanelDirection extends TouchNodeScrollPanel {

  public int direction;

  public TouchNodeScrollPanelDirection(Rect rect, int event, int deep,
      int panelId, String panelArticle, int direction) {
    super(rect, event, deep, panelId, panelArticle);
    this.direction = direction;
  }

}

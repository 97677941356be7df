/*
 * Panel scroll target that adds a number to the panel id and article passed up to
 * TouchNodeScrollPanel.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

public class TouchNodeScrollPanelNumber extends TouchNodeScrollPanel {

  public int number;

  public TouchNodeScrollPanelNumber(Rect rect, int event, int deep,
      int panelId, String panelArticle, int number) {
    super(rect, event, deep, panelId, panelArticle);
    this.number = number;
  }

}

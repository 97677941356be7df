/*
 * Share target holding an article id and a Command; screenshotMsg, tagId and panelId start null or
 * zero.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.model.template.Command;

public class TouchNodeShare extends TouchNode {

  public Command command;
  public String screenshotMsg;
  public int tagId;
  public String article;
  public int panelId;

  public TouchNodeShare(Rect rect, int event, int deep, String article, Command command) {
    super(rect, event, deep);
    this.article = article;
    this.command = command;
  }

}

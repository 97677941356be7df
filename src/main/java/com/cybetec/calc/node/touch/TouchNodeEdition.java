/*
 * Edition target pairing a TemplateUrl with an action code; OPEN, ARCHIVE and DOWNLOAD name the
 * values 0 to 2, which the constructor stores unchecked.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.model.TemplateUrl;

public class TouchNodeEdition extends TouchNode {
  public TemplateUrl url;
  public int action;

  public static final int OPEN      = 0;
  public static final int ARCHIVE   = 1;
  public static final int DOWNLOAD  = 2;

  public TouchNodeEdition(Rect rect, int event, int deep, int action, TemplateUrl url) {
    super(rect, event, deep);
    this.action = action;
    this.url = url;
  }
}

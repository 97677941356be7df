/*
 * Epub target pairing an EpubUrl with an action code whose named values 0 to 2 match
 * TouchNodeEdition's; the constructor leaves link at zero.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.epub.EpubUrl;

public class TouchNodeEpub extends TouchNode {

  public int action;
  public int link;
  public EpubUrl url;

  public static final int OPEN      = 0;
  public static final int ARCHIVE   = 1;
  public static final int DOWNLOAD  = 2;

  public TouchNodeEpub(Rect rect, int event, int deep, int action, EpubUrl url) {
    super(rect, event, deep);
    this.action = action;
    this.url = url;
  }
}

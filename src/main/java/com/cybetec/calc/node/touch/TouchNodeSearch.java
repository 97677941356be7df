/*
 * Search target whose constructor sets the server and substring flags and the link; the other
 * fields are left for callers, so both lists may be null.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import java.util.List;

public class TouchNodeSearch extends TouchNode {

  public boolean isServer;

  public boolean subString;

  public List<String> collections;
  public List<String> skipCollections;

  public int link;

  public int sourcePageId;

  public String pluginParameter;


  public TouchNodeSearch(Rect rect, int event, int deep, boolean isServer, boolean subString, int link) {
    super(rect, event, deep);
    this.isServer = isServer;
    this.subString = subString;
    this.link = link;
  }
}

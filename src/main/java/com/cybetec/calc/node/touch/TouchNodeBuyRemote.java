/*
 * Remote purchase target keyed by sku; the constructor leaves link and plugin for callers to set.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.plugin.GMPlugIn;

public class TouchNodeBuyRemote extends TouchNode {
  public int link;
  public String sku;
  public GMPlugIn plugin;

  public TouchNodeBuyRemote(Rect rect, int event, int deep, String sku) {
    super(rect, event, deep);
    this.sku = sku;
  }
  @Override
  public boolean overrideAnalyticsClick() {
    return true;
  }
}

/*
 * Plugin target holding a plugin, an article id, a parameter string and a link number, all set at
 * construction.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.plugin.GMPlugIn;

public class TouchNodePlugin extends TouchNode {

  public int link;
  public GMPlugIn plugin;
  public String articleId;
  public String pluginParameter;

  public TouchNodePlugin(Rect rect, int event, int deep, GMPlugIn plugin, String articleId, String pluginParameter, int link) {
    super(rect, event, deep);
    this.plugin = plugin;
    this.articleId = articleId;
    this.pluginParameter = pluginParameter;
    this.link = link;
  }

  /**
   * Asks the plugin whether the stored parameter is a search; plugin must be non-null, or this
   * throws.
   */
  public boolean isSearch() {
    return plugin.isSearch(pluginParameter);
  }
}

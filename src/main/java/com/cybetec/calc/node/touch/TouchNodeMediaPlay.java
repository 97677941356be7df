/*
 * Media playback target whose constructor sets only the base fields; callers fill in the rest
 * afterwards.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;
import android.net.Uri;

import com.cybetec.model.template.Command;

public class TouchNodeMediaPlay extends TouchNode {

  public boolean isVideo;
  public String articleId;
  public Uri uri;
  public int tagId;
  /**
   * Starts at -1, so a position never assigned differs from position 0.
   */
  public int startPosition = -1;
  public boolean onlyNewPlay;
  public boolean fromFavorites;
  public boolean fromDownloads;
  public Command command;

  public TouchNodeMediaPlay(Rect rect, int event, int deep) {
    super(rect, event, deep);
  }
}

/*
 * Touch target that keeps the UINodeVideo passed to its constructor in uiNodeVideo, with no other
 * fields.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.calc.node.ui.UINodeVideo;

public class TouchNodePlayVideo extends TouchNode {

  public TouchNodePlayVideo(Rect rect, int event, int deep, UINodeVideo videoNode) {
    super(rect, event, deep);

    uiNodeVideo = videoNode;
  }

  // video node
  public UINodeVideo uiNodeVideo;
}

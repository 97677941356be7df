/*
 * A touch area that carries, besides the rect, event and depth passed to TouchNode, a bit mask of
 * the screen edges it lies on. For example, 9 is left plus bottom, the bottom-left corner.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

/**
 * Edge area of the screen whose tap opens or closes the pop page docked on that edge. position
 * holds the edges it touches: 1 left, 2 top, 4 right, 8 bottom (a corner has two).
 */
public class TouchNodeQuarter extends TouchNode {
  public int position;

  public TouchNodeQuarter(Rect rect, int event, int deep, int position) {
    super(rect, event, deep);
    this.position = position;
  }
}

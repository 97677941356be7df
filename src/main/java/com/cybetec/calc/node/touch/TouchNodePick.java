/*
 * Pick target tying a FieldCommon to a pick type; both fields are final.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.field.type.FieldCommon;

public class TouchNodePick extends TouchNode {

  public final FieldCommon field;
  public final int type;

  /**
   * The values skip 2, so the named types are 0, 1, 3 and 4; the constructor does not check type
   * against them.
   */
  public static final int PHOTO   = 0;
  public static final int VIDEO   = 1;
  public static final int PLACE   = 3;
  public static final int PICKER  = 4;

  public TouchNodePick(Rect rect, int event, int deep, FieldCommon field, int type) {
    super(rect, event, deep);
    this.field = field;
    this.type = type;
  }
}

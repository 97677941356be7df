/*
 * Touch target that pairs a FieldCheckBox with a group number, both stored as given to the
 * constructor.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.field.type.FieldCheckBox;

public class TouchNodeCheckBox extends TouchNode {
  public FieldCheckBox field;
  public int group;

  public TouchNodeCheckBox(Rect rect, int event, int deep,
      FieldCheckBox field, int group) {
    super(rect, event, deep);
    this.field = field;
    this.group = group;
  }
}

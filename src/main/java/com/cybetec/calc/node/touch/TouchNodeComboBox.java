/*
 * Touch target holding the ICombo passed to its constructor, with no other fields.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.field.type.combo.ICombo;

public class TouchNodeComboBox extends TouchNode {
  public ICombo combo;

  public TouchNodeComboBox(Rect rect, int event, int deep, ICombo combo) {
    super(rect, event, deep);
    this.combo = combo;
  }
}

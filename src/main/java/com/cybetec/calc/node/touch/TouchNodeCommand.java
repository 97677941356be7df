/*
 * Touch target holding a Command and optional data of any type.
 */
package com.cybetec.calc.node.touch;

import android.graphics.Rect;

import com.cybetec.model.template.Command;

public class TouchNodeCommand extends TouchNode {

  public TouchNodeCommand(Rect rect, int event, int deep, Command command) {
    // The shorter constructor passes null for data, so code reading data must accept null.
    this(rect, event, deep, command, null);
  }


  public TouchNodeCommand(Rect rect, int event, int deep,
      Command command, Object data) {
    super(rect, event, deep);
    this.command = command;
    this.data = data;
  }


  public Command command;
  public Object data;
}

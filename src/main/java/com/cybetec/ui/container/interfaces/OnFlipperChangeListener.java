/*
 * Listener for a child switch, given the previous index, the current index and a child width.
 */
package com.cybetec.ui.container.interfaces;

public interface OnFlipperChangeListener {

    void onChanged(int lastChild, int currentChild, int childW);
}

/*
 * Single callback for gaining focus, with direction and whether a user event caused it.
 */
package com.cybetec.ui.container.interfaces;

public interface IFocus {
    void onFocusObtained(boolean forward, boolean userEvent);
}

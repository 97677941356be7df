/*
 * Single callback that reports the screen's on or off state as a boolean.
 */
package com.cybetec.ui.container.interfaces;

public interface IScreenChanged {
    void onScreenChanged(boolean on);
}

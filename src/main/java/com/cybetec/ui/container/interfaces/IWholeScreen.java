package com.cybetec.ui.container.interfaces;

/**
 * Marker interface for UI containers which cover the whole screen.
 */
public interface IWholeScreen {

}

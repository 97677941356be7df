/*
 * Receives each value of a running animation and whether it is the last.
 */
package com.cybetec.ui.anim;

public interface AnimationListener {
    void onProgress(float arvalue, boolean aIsFinished);
}

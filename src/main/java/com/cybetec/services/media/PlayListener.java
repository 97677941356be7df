/*
 * Display side of playback: progress, buffered progress and whether seeking is allowed.
 */
package com.cybetec.services.media;

public interface PlayListener {
    void onProgressChanged(float progress, int duration);
    void onSecondaryProgressChanged(float progress);

    void lockSlider();
    void unlockSlider();
}

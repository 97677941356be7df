/*
 * Listener that MyMediaPlayer notifies of play mode, position, buffering, state, control
 * visibility and completion.
 */
package com.cybetec.media;

interface PlayerCallbacks {
    void playModeChanged(boolean play);

    void positionUpdated(int position, int duration);

    void bufferingUpdated(int bufferPercent);

    void showControls(boolean autohide);

    void onStateChanged(int state);

    void onCompletion();
}

/*
 * Events a MyMediaPlayer sends to the owner set through setCallback: play mode, buffering percent,
 * state codes, completion and positions in milliseconds.
 */
package com.cybetec.services.media;

interface PlayerCallbacks {
    void playModeChanged(boolean play);

    void showController();
    void bufferingUpdated(int percent);

    void onVideoSizeKnown();
    void onStateChanged(int state);
    void onCompletion();
    void positionUpdated(int milliPosition, int milliDuration);
}

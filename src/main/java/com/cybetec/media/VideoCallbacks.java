/*
 * Callback through which the player reports that the video's size is known.
 */
package com.cybetec.media;

interface VideoCallbacks {
    void onVideoSizeKnown();
}

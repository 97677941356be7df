/* Stand-in for the IMA SDK's AdEvent (com.google.ads.interactivemedia.v3.api). */
package com.google.ads.interactivemedia.v3.api;

/**
 * A step in an ad's playback, sent by the ads manager.
 */
public interface AdEvent {

    /** The kinds of steps the app acts on. */
    enum AdEventType {
        LOADED,
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED,
        ALL_ADS_COMPLETED,
        TAPPED
    }

    /** Told of each step of the ads' playback. */
    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    AdEventType getType();
}

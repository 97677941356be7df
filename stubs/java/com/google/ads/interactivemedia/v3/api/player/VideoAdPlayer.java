/* Stand-in for the IMA SDK's VideoAdPlayer (com.google.ads.interactivemedia.v3.api.player), in the form the app implements. */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * The player the SDK plays ads with, by the ad's media URL.
 */
public interface VideoAdPlayer {

    /** Told by the player how the ad's playback goes. */
    interface VideoAdPlayerCallback {
        void onPlay();

        void onPause();

        void onResume();

        void onEnded();

        void onError();
    }

    void loadAd(String url);

    void playAd();

    void pauseAd();

    void resumeAd();

    void stopAd();

    VideoProgressUpdate getAdProgress();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);
}

/* Stand-in for the IMA SDK's VideoProgressUpdate (com.google.ads.interactivemedia.v3.api.player). */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * A playback position and duration, in milliseconds.
 */
public class VideoProgressUpdate {
    /** Said while the position or duration is not known yet. */
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    /**
     * Both values are kept but nothing reads them back, while the IMA SDK's class has getters for
     * the time and duration.
     */
    private final long mCurrentTime;
    private final long mDuration;

    public VideoProgressUpdate(long currentTime, long duration) {
        mCurrentTime = currentTime;
        mDuration = duration;
    }
}

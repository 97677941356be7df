/*
 * Tracks the playback of one content item: its ContentModel, the ad currently shown, a playing
 * flag and a lifecycle state taken from the STATE_ constants. setState accepts any int and does
 * not check transitions. reset clears the positions and the ad and returns to STATE_CREATED, while
 * destroy only sets STATE_DESTROYED.
 */
package com.cybetec.services.media.model;

import android.net.Uri;

public class Playlist {
    public static final int STATE_CREATED = 0;
    public static final int STATE_ADS_LOADING = 1;
    public static final int STATE_AD_PLAYING = 2;
    public static final int STATE_CONTENT_PLAYING = 3;
    public static final int STATE_DESTROYED = 4;

    public ContentModel content;
    public AdInfo currentAd;
    public boolean isPlaying;

    private int mState;

    public Playlist(Uri contentUri) {
        content = new ContentModel(contentUri);
        setState(STATE_CREATED);
    }

    /**
     * Keeps the same ContentModel and its URI, and only its playback fields go back to zero.
     */
    public void reset() {
        isPlaying = false;
        content.currentPosition = 0;
        content.currentProgress = 0;
        content.duration = 0;
        currentAd = null;
        setState(STATE_CREATED);
    }

    public void destroy() {
        setState(STATE_DESTROYED);
    }

    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }
}

/*
 * Tracks one content uri with its playback position and progress, an optional ad loader created
 * only when an ad url is given, the current ad and a playlist state.
 */
package com.cybetec.media;

import android.content.Context;
import android.net.Uri;

public class Playlist {

    /**
     * Only STATE_CREATED and STATE_DESTROYED are set in this class; the other states come through
     * the public setState.
     */
    public static final int STATE_CREATED = 0;
    public static final int STATE_ADS_LOADING = 1;
    public static final int STATE_AD_PLAYING = 2;
    public static final int STATE_CONTENT_PLAYING = 3;
    public static final int STATE_DESTROYED = 4;

    ContentModel content;
    VideoTagsLoader adLoader;
    boolean fromFS;
    boolean isPlaying;

    class ContentModel {
        Uri uri;
        int currentPosition;
        int currentProgress;

        ContentModel(Uri uri) {
            this.uri = uri;
        }
    }

    VideoTagsLoader.AdInfo currentAd;
    private int mState;

    Playlist(Context c, Uri uri, String adLoaderUrl) {
        content = new ContentModel(uri);

        if (adLoaderUrl != null) adLoader = new VideoTagsLoader(c, adLoaderUrl);

        setState(STATE_CREATED);
    }

    /**
     * Clears playback progress, the current ad and the fromFS flag, but keeps the content uri and
     * the ad loader.
     */
    void reset() {
        isPlaying = false;
        content.currentPosition = 0;
        content.currentProgress = 0;
        currentAd = null;
        fromFS = false;

        setState(STATE_CREATED);
    }

    void destroy() {
        setState(STATE_DESTROYED);

        if (adLoader != null) adLoader.destroy();
    }

    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }

}

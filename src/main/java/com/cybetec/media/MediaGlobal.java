/*
 * Process-wide media state: the playing flag that MyMediaPlayer writes, and one current playlist
 * that is reused while the same content uri is requested.
 */
package com.cybetec.media;

import android.content.Context;
import android.net.Uri;

public class MediaGlobal {

    static boolean IS_PLAYING;
    private static Playlist sCurrentPlaylist;

    public static boolean isPlaying() {
        return IS_PLAYING;
    }

    static Playlist createPlaylist(Context c, Uri uri, String adLoaderUrl) {
        // The uri must be non-null; when the playlist is reused, the new ad loader url is ignored.
        if (sCurrentPlaylist != null && uri.equals(sCurrentPlaylist.content.uri)) {
            return sCurrentPlaylist;
        } else {
            sCurrentPlaylist = new Playlist(c, uri, adLoaderUrl);
            return sCurrentPlaylist;
        }
    }

    public static void destroyCurrentPlaylist() {
        if (sCurrentPlaylist != null) {
            sCurrentPlaylist.destroy();
            sCurrentPlaylist = null;
        }
    }

}

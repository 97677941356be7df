/* Stand-in for the IMA SDK's AdDisplayContainer (com.google.ads.interactivemedia.v3.api). */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/**
 * Where ads would be shown and which player would play them. No ad is ever loaded here, so
 * neither is kept.
 */
public class AdDisplayContainer {
    AdDisplayContainer() {
    }

    /**
     * The IMA SDK shows ads inside this container; this stub drops it.
     */
    public void setAdContainer(ViewGroup container) {
    }

    public void setPlayer(VideoAdPlayer player) {
    }
}

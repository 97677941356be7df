/* Stand-in for the IMA SDK's ContentProgressProvider (com.google.ads.interactivemedia.v3.api.player). */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * Tells how far the content has played, so ads can be placed in it.
 */
public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}

/* Stand-in for the IMA SDK's AdsManager (com.google.ads.interactivemedia.v3.api). */
package com.google.ads.interactivemedia.v3.api;

/**
 * Plays the ads of one loaded ad response. No ad response is ever loaded here, so none is made.
 */
public interface AdsManager {
    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdEventListener(AdEvent.AdEventListener listener);

    void init();

    void start();

    Ad getCurrentAd();

    void destroy();
}

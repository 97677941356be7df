/* Stand-in for the IMA SDK's AdsManagerLoadedEvent (com.google.ads.interactivemedia.v3.api). */
package com.google.ads.interactivemedia.v3.api;

/**
 * Hands over the ads manager of a loaded ad response.
 */
public interface AdsManagerLoadedEvent {
    AdsManager getAdsManager();
}

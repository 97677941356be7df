/* Stand-in for the IMA SDK's AdsRequest (com.google.ads.interactivemedia.v3.api). */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

/**
 * A request for the ads of one ad tag. Only the tag is kept, as the request never reaches an ad
 * server.
 */
public class AdsRequest {
    String mAdTagUrl;

    AdsRequest() {
    }

    public void setAdTagUrl(String adTagUrl) {
        mAdTagUrl = adTagUrl;
    }

    /**
     * This stub ignores the container, which the IMA SDK uses to show the request's ads.
     */
    public void setAdDisplayContainer(AdDisplayContainer container) {
    }

    public void setContentProgressProvider(ContentProgressProvider provider) {
    }
}

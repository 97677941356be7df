/* Stand-in for the IMA SDK's AdErrorEvent (com.google.ads.interactivemedia.v3.api). */
package com.google.ads.interactivemedia.v3.api;

/**
 * Tells an error listener that ads failed.
 */
public class AdErrorEvent {

    /** Told when ads fail to load or play. */
    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }

    private final AdError mError;

    AdErrorEvent(AdError error) {
        mError = error;
    }

    public AdError getError() {
        return mError;
    }
}

/* Stand-in for the IMA SDK's Ad (com.google.ads.interactivemedia.v3.api); no served IMA version has the VideoAdPlayer the app implements. */
package com.google.ads.interactivemedia.v3.api;

/**
 * An ad the ads manager is playing.
 */
public interface Ad {
    boolean isSkippable();
}

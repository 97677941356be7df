/* Stand-in for the IMA SDK's AdError (com.google.ads.interactivemedia.v3.api). */
package com.google.ads.interactivemedia.v3.api;

/**
 * Why an ad request or an ad failed.
 */
public class AdError extends Exception {
    AdError(String message) {
        super(message);
    }
}

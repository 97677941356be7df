/* Stand-in for the IMA SDK's ImaSdkFactory (com.google.ads.interactivemedia.v3.api). */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

/**
 * Makes the IMA objects the app uses.
 */
public class ImaSdkFactory {
    private static final ImaSdkFactory sInstance = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() {
        return sInstance;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }

    /**
     * This stub ignores the context and settings, which the IMA SDK uses to build the loader.
     */
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings) {
        return new AdsLoader();
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer();
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }
}

/* Stand-in for the IMA SDK's ImaSdkSettings (com.google.ads.interactivemedia.v3.api). */
package com.google.ads.interactivemedia.v3.api;

/**
 * Settings for an ads loader; the app keeps the defaults.
 */
public class ImaSdkSettings {
    ImaSdkSettings() {
    }
}

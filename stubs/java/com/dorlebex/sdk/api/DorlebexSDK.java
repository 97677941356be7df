/*
 * Stand-in for com.dorlebex.sdk.api.DorlebexSDK, part of the ad SDK that the tree lacks and no
 * registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api;

import android.content.Context;

/**
 * SDK entry point. Initialising only records that it happened; nothing contacts a server.
 */
public class DorlebexSDK {

    private static boolean initialised;

    public static void initialize(Context context, String appId, String token) {
        initialised = true;
    }

    public static boolean isInitialised() {
        return initialised;
    }
}

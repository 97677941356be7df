/*
 * Stand-in for com.dorlebex.sdk.api.DorlebexParentalControl, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api;

import android.content.Context;

/**
 * Entry to the parental control screen, which this stand-in does not have.
 */
public class DorlebexParentalControl {

    /**
     * Opens nothing: there is no parental control screen without the SDK.
     */
    public static void showDorlebexParentalControlActivity(Context context) {
    }
}

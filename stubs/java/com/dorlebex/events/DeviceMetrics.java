/*
 * Stand-in for com.dorlebex.events.DeviceMetrics, part of the ad SDK that the tree lacks and no
 * registry serves; written from its callers in this tree.
 */
package com.dorlebex.events;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Screen measurements for the SDK's views.
 */
public class DeviceMetrics {

    /**
     * The current screen size in pixels, width in x and height in y.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}

/*
 * Stand-in for com.dorlebex.sdk.api.general.utils.ViewUtils, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.general.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * View helpers: unit conversion, view ids and the measured screen size.
 */
public class ViewUtils {

    private static Point screenSize;

    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float pxToSp(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * Measures the screen again; getScreenSize returns this measure until the next one.
     */
    public static void measureScreen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenSize = new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static Point getScreenSize(Context context) {
        if (screenSize == null) {
            measureScreen(context);
        }
        return screenSize;
    }

    /**
     * Handler on a given looper for the SDK's views.
     */
    public static class UiHandler extends Handler {

        public UiHandler(Looper looper) {
            super(looper);
        }
    }
}

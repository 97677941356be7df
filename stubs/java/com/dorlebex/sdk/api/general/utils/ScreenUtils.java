/*
 * Stand-in for com.dorlebex.sdk.api.general.utils.ScreenUtils, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.general.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen sizes and fitting helpers, in pixels.
 */
public class ScreenUtils {

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The width (true) or height (false) of the area the app draws in.
     */
    public static int getScreenSize(Context context, boolean width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return width ? metrics.widthPixels : metrics.heightPixels;
    }

    /**
     * The width (true) or height (false) of the whole display, system bars included.
     */
    public static int getScreenDimension(Context context, boolean width) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return width ? size.x : size.y;
    }

    /**
     * One hundredth of the shorter side of the screen.
     */
    public static float getScreenScale(Context context) {
        return Math.min(getScreenSize(context, true), getScreenSize(context, false)) / 100f;
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    private static int systemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * The largest size with the aspect ratio of width x height that fits in maxWidth x maxHeight,
     * e.g. 200x100 in 150x150 gives 150x75. An unknown size (0 or less) gives 0x0.
     */
    public static int[] fitSize(int width, int height, int maxWidth, int maxHeight) {
        if (width <= 0 || height <= 0) {
            return new int[]{0, 0};
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return new int[]{(int) (width * scale), (int) (height * scale)};
    }
}

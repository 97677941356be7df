/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.custom_drawables.ChevronDrawable, part of the ad SDK
 * that the tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views.custom_drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;

import com.dorlebex.sdk.api.general.utils.ViewUtils;

/**
 * A downward chevron (V) stroked in one colour across the bounds.
 */
public class ChevronDrawable extends android.graphics.drawable.Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChevronDrawable(Context context, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(ViewUtils.dpToPx(context, 2));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        Path path = new Path();
        path.moveTo(b.left + b.width() * 0.2f, b.top + b.height() * 0.35f);
        path.lineTo(b.exactCenterX(), b.top + b.height() * 0.65f);
        path.lineTo(b.left + b.width() * 0.8f, b.top + b.height() * 0.35f);
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

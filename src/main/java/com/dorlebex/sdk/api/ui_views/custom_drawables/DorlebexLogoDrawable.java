/*
 * Paints a logo from code: a rounded square filling the bounds, then six overlapping circles on
 * top of it. onBoundsChange caches the size, a rectangle and the corner radius that draw uses, so
 * nothing appears until bounds are set.
 */
package com.dorlebex.sdk.api.ui_views.custom_drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class DorlebexLogoDrawable extends Drawable
{
    private float cornerRadius;
    private RectF bounds;
    private Paint paint;
    private int width, height;
    private int fillColor = Color.WHITE;

    public DorlebexLogoDrawable()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bounds = new RectF();
        initPaint();
    }

    private void initPaint()
    {
        paint.setDither(true);
    }

    @Override
    public void setAlpha(int alpha)
    {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity()
    {
        // Reported as translucent because the rounded corners are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);
        this.width = bounds.width();
        this.height = bounds.height();
        this.bounds = new RectF(0, 0, width, height);
        // The corner radius is 10 % of the width, e.g. 10 px for bounds 100 px wide.
        this.cornerRadius = width * 0.1f;
    }

    @Override
    public void draw(Canvas canvas)
    {
        paint.setColor(Color.parseColor("#ffffff"));

        // The float overload of drawRoundRect needs API 21; older devices use the RectF built in
        // onBoundsChange, which covers the same area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            canvas.drawRoundRect(0, 0, width, height, cornerRadius, cornerRadius, paint);
        } else
        {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        }

        // Each circle's radius is 16 % of the width. On 100 x 100 bounds the centers are (50, 35),
        // (31, 62), (69, 62), (30, 45), (70, 45) and (50, 58), and each circle is drawn over the
        // ones before it.
        float ballSize = width * 0.16f;

        paint.setColor(Color.parseColor("#f8de46"));
        canvas.drawCircle(width / 2, height * 0.35f, ballSize, paint);

        paint.setColor(Color.parseColor("#e13333"));
        canvas.drawCircle(width * 0.31f, height * 0.62f, ballSize, paint);

        paint.setColor(Color.parseColor("#4aaed3"));
        canvas.drawCircle(width - width * 0.31f, height * 0.62f, ballSize, paint);

        paint.setColor(Color.parseColor("#f5f8a850"));
        canvas.drawCircle(width * 0.3f, height * 0.45f, ballSize, paint);

        paint.setColor(Color.parseColor("#f5b0d63a"));
        canvas.drawCircle(width - width * 0.3f, height * 0.45f, ballSize, paint);

        paint.setColor(Color.parseColor("#ffffff"));
        canvas.drawCircle(width / 2, height * 0.58f, ballSize, paint);
    }
}

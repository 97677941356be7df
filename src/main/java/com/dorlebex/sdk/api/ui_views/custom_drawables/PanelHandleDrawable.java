/*
 * Draws a square handle for a sliding panel: a filled shape rounded only on the side away from the
 * panel, marked with a plus when closed and an X when open. The size starts at 142 scaled by
 * screen density and is replaced by the real bounds in onBoundsChange. updateRects rebuilds both
 * rectangles whenever the size or panel type changes, and draw reads them together with the
 * current icon color.
 */
package com.dorlebex.sdk.api.ui_views.custom_drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.dorlebex.sdk.api.general.utils.ScreenUtils;
import com.dorlebex.sdk.api.ui_views.panel_view.PANEL_TYPE;

public class PanelHandleDrawable extends Drawable {

public enum HandleState {
    CLOSED_VIEW, OPENED_VIEW

}
private RectF panelRect, boundsRect;
/**
 * The default of 142 is multiplied by density in the constructor, e.g. 284 px at density 2.
 */
private int width = 142;
private int height = 142;
private int iconColor;
private PANEL_TYPE panelType;
private HandleState handleState;
private Paint paint;

public PanelHandleDrawable(Context context, PANEL_TYPE panelType, HandleState handleState) {
    float density = ScreenUtils.getDensity(context);
    width = (int) (width * density);
    height = (int) (height * density);
    iconColor = Color.parseColor("#ffffff");
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setColor(iconColor);
    paint.setDither(true);
    this.panelType = panelType;
    this.handleState = handleState;
    updateRects();
}

private void updateRects() {
    switch (panelType) {
        case LEFT: {
            // panelRect covers the half of the square on the panel's side, and filling it over the
            // rounded square squares off the corners on that side; e.g. LEFT covers x 0 to 71 of a
            // 142 px square.
            panelRect = new RectF(0, 0, width / 2, height);
            break;
        }
        case TOP: {
            panelRect = new RectF(0, 0, width, height / 2);
            break;
        }
        case RIGHT: {
            panelRect = new RectF(width / 2, 0, width, height);
            break;
        }
        case BOTTOM: {
            panelRect = new RectF(0, height / 2, width, height);
            break;
        }
    }
    boundsRect = new RectF(0, 0, width, height);
}

public void setIconColor(int newColor) {
    // Only stored here; it shows at the next draw, which sets the paint to this color.
    this.iconColor = newColor;
}

public void setPanelType(PANEL_TYPE newPanelType) {
    panelType = newPanelType;
    updateRects();
}

@Override
public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
}

@Override
public void setColorFilter(ColorFilter cf) {
    paint.setColorFilter(cf);
}

@Override
public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
}

@Override
protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    width = bounds.width();
    height = bounds.height();
    updateRects();
}

@Override
public void draw(Canvas canvas) {
    float centerX = width * 0.5f, centerY = height * 0.5f;

    paint.setColor(iconColor);

    // Works out to about 20 px on a 142 px square.
    float rectRadius = width * 0.14084507042253f;

    canvas.drawRect(panelRect, paint);
    canvas.drawRoundRect(boundsRect, rectRadius, rectRadius, paint);

    switch (handleState) {
        case CLOSED_VIEW: {
            paint.setColor(Color.parseColor("#39b0c5"));

            int localWidth = width, localHeight = height;
            // On a 142 px square this bar spans x 62 to 80 and y 28 to 114, an 18 px wide bar
            // through the center; a copy rotated 90 degrees about the center adds the crossing
            // bar.
            canvas.drawRect(localWidth * 0.43661971830986f, localHeight * 0.1971830985915f,
                    localWidth * 0.5633802816901f, localHeight * 0.8028169014085f, paint);
            // save and restore confine the rotation to the second bar.
            canvas.save();
            canvas.rotate(90, centerX, centerY);
            canvas.drawRect(localWidth * 0.43661971830986f, localHeight * 0.1971830985915f,
                    localWidth * 0.5633802816901f, localHeight * 0.8028169014085f, paint);
            canvas.restore();
            break;
        }
        case OPENED_VIEW: {
            paint.setColor(Color.parseColor("#39b0c5"));

            int localWidth = width, localHeight = height;
            canvas.save();
            // The same bar rotated by 45 and by -45 degrees about the center forms two diagonals
            // that cross at the center.
            canvas.rotate(45, centerX, centerY);
            canvas.drawRect(localWidth * 0.43661971830986f, localHeight * 0.1971830985915f,
                    localWidth * 0.5633802816901f, localHeight * 0.8028169014085f, paint);
            canvas.restore();
            canvas.save();
            canvas.rotate(-45, centerX, centerY);
            canvas.drawRect(localWidth * 0.43661971830986f, localHeight * 0.1971830985915f,
                    localWidth * 0.5633802816901f, localHeight * 0.8028169014085f, paint);
            canvas.restore();
            break;
        }
    }

}
}

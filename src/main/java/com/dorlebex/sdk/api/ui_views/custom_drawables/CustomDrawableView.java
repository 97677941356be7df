/*
 * Draws a blurred black rounded rectangle as a drop shadow whose offset depends on the panel type
 * and handle position. setPanelConfig must be called before the view is first sized, because
 * onSizeChanged recomputes the shadow rectangle by switching on both fields, and a switch on a
 * null enum throws. onDraw then paints that single rectangle.
 */
package com.dorlebex.sdk.api.ui_views.custom_drawables;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.dorlebex.sdk.api.general.utils.ViewUtils;
import com.dorlebex.sdk.api.ui_views.panel_view.HANDLE_POSITION;
import com.dorlebex.sdk.api.ui_views.panel_view.PANEL_TYPE;

public class CustomDrawableView extends View {

private float cornerRadius;
private Paint shadowPaint;
private RectF shadowRect;
private PANEL_TYPE panelType;
private HANDLE_POSITION handlePosition;

public CustomDrawableView(Context context) {
    super(context);
    initShadow();
}

private void initShadow() {
    // The blur radius is 3 dp and the corner radius 4 dp, both converted to pixels.
    int roundRadius = 3;
    shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    shadowPaint.setStyle(Paint.Style.FILL);
    shadowPaint.setColor(Color.parseColor("#000000"));
    int blurPixels = ViewUtils.dpToPx(getContext(), roundRadius);
    shadowPaint.setMaskFilter(new BlurMaskFilter(blurPixels, BlurMaskFilter.Blur.NORMAL));
    shadowRect = new RectF();
    this.cornerRadius = ViewUtils.dpToPx(getContext(), 4);
    // BlurMaskFilter is not applied on hardware-accelerated canvases, so the view renders in a
    // software layer.
    setLayerType(LAYER_TYPE_SOFTWARE, shadowPaint);
}

private void updateShadowBounds() {
    // At density 2 the offsets are 24 px horizontally and 20 px vertically.
    int shadowParamX = ViewUtils.dpToPx(getContext(), 3 * 4);
    int shadowParamY = ViewUtils.dpToPx(getContext(), 10);
    // Every panel type except TOP falls into the default block, which shifts the shadow down; TOP
    // shifts it up.
    switch (panelType) {
        default: {
            switch (handlePosition) {
                case CENTER: {
                    // E.g. a 200 x 100 view at density 2 gets (24, 20, 176, 120): inset 24 px on
                    // both sides and reaching 20 px below the bottom edge.
                    shadowRect.set(shadowParamX, shadowParamY, getWidth() - shadowParamX, getHeight() + shadowParamY);
                    break;
                }
                case END: {
                    shadowRect.set(shadowParamX, shadowParamY, getWidth() + shadowParamX, getHeight() + shadowParamY);
                    break;
                }
                default: {
                    // Handle positions other than CENTER and END shift the whole shadow 24 px to
                    // the left at density 2.
                    shadowRect.set(-shadowParamX, shadowParamY, getWidth() - shadowParamX, getHeight() + shadowParamY);
                }
            }
            break;
        }
        case TOP: {
            switch (handlePosition) {
                case CENTER: {
                    shadowRect.set(shadowParamX, -shadowParamY, getWidth() - shadowParamX, getHeight() - shadowParamY);
                    break;
                }
                case END: {
                    shadowRect.set(shadowParamX, -shadowParamY, getWidth() + shadowParamX, getHeight() - shadowParamY);
                    break;
                }
                default: {
                    shadowRect.set(-shadowParamX, -shadowParamY, getWidth() - shadowParamX, getHeight() - shadowParamY);
                }
            }
            break;
        }
    }
    invalidate();
}

public void setPanelConfig(final PANEL_TYPE panelTye, HANDLE_POSITION handlePosition) {
    panelType = panelTye;
    this.handlePosition = handlePosition;
}

@Override
protected void onDraw(Canvas canvas) {
    canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, shadowPaint);
}

@Override
protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    updateShadowBounds();
}
}

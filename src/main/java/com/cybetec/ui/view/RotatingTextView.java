package com.cybetec.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that draws its layout rotated by mAngle degrees. Only 90, 180 and 270 change drawing
 * or measuring; any other value draws unrotated.
 */
public class RotatingTextView extends AppCompatTextView {

    private int mAngle = 0;

    public RotatingTextView(Context context, int angle) {
        super(context);
        final int gravity = getGravity();
        mAngle = angle;

        // Bottom gravity is turned into top, keeping the horizontal part, so the layout starts at
        // the origin that onDraw rotates about.
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
        }
    }

    public void setAngle(int angle) {
        mAngle = angle;
        requestLayout();
        invalidate();
    }

    public int getAngle() {
        return mAngle;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // swap width and height if needed
        if (mAngle == 90 || mAngle == 270) {
            // The specs are passed swapped and the result swapped back, so a 100x30 text measured
            // at 90 degrees reports 30x100.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The paint state is copied by hand because onDraw skips the superclass drawing and calls
        // the layout directly.
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        // Every transform below is undone by the matching restore, so later drawing by the
        // framework sees an untouched canvas.
        canvas.save();

        if (mAngle == 90) {
            // for 90 we translate by our measured width, as rotating will
            // flip the x and y axis
            canvas.translate(getWidth(), 0);
            canvas.rotate(90.0f);
        } else if (mAngle == 180) {
            // for 180 we translate by our measured width and height, as rotating
            // will point the canvas's origin into the bottom right of the view
            canvas.translate(getWidth(), getHeight());
            canvas.rotate(180.0f);
        } else if (mAngle == 270) {
            // for 270 we translate by our measured height, as rotating will
            // flip the x and y axis
            canvas.translate(0, getHeight());
            canvas.rotate(-90.0f);
        }

        // with CENTER_VERTICAL gravity, push the text layout down so it is
        // centered vertically inside the view
        if ((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
            // With a 100 px view and a 40 px layout this shifts the text down by 30 px.
            canvas.translate(0, ((mAngle == 90 || mAngle == 270 ? getWidth() : getHeight()) - getLayout().getHeight()) / 2);
        }

        // move the origin past the padding to the point where the text begins
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());

        // Draw the text on the canvas after adjusting the canvas
        getLayout().draw(canvas);

        canvas.restore();
    }
}

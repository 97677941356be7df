/* Stand-in for top.defaults' ColorPickerView (top.defaults.colorpicker): a small working replacement. */
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: the angle picks the hue and the distance from the centre the saturation; a touch
 * or drag on it picks the colour that getColor() then gives. There are no sliders: with
 * brightness or alpha enabled the picked colour keeps the initial colour's brightness or alpha,
 * with them disabled it is at full brightness or opaque.
 */
public class ColorPickerView extends View {
    private static final int DEFAULT_SIZE_DP = 240;

    private final float[] mHsv = {0, 0, 1};
    private int mAlpha = 255;
    private boolean mEnabledAlpha = true;
    private boolean mEnabledBrightness = true;

    private final Paint mHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSaturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mCenterX;
    private float mCenterY;
    private float mRadius;
    private final float mSelectorRadius;

    /**
     * Only this Context constructor exists, so the view cannot be inflated from layout XML, while
     * the library's view can.
     */
    public ColorPickerView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        mSelectorRadius = 8 * density;
        mSelectorPaint.setStyle(Paint.Style.STROKE);
        mSelectorPaint.setStrokeWidth(2 * density);
    }

    public void setEnabledAlpha(boolean enabled) {
        mEnabledAlpha = enabled;
    }

    public void setEnabledBrightness(boolean enabled) {
        mEnabledBrightness = enabled;
        invalidate();
    }

    public void setInitialColor(int color) {
        Color.colorToHSV(color, mHsv);
        mAlpha = Color.alpha(color);
        invalidate();
    }

    /**
     * Callers have to poll this, because there is no subscribe(ColorObserver) here, while the
     * library's view passes each picked colour to its observers.
     */
    public int getColor() {
        float[] hsv = {mHsv[0], mHsv[1], mEnabledBrightness ? mHsv[2] : 1};
        return Color.HSVToColor(mEnabledAlpha ? mAlpha : 255, hsv);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A square as large as both sides allow.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(width, height);
        if (size == Integer.MAX_VALUE) {
            size = Math.round(DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        }
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mCenterX = w / 2f;
        mCenterY = h / 2f;
        mRadius = Math.max(Math.min(w, h) / 2f - mSelectorRadius, 1);
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60, 1, 1});
        }
        // Angles run clockwise from the right, as the touch angle does.
        mHuePaint.setShader(new SweepGradient(mCenterX, mCenterY, hues, null));
        mSaturationPaint.setShader(new RadialGradient(mCenterX, mCenterY, mRadius, Color.WHITE,
                Color.TRANSPARENT, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mHuePaint);
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mSaturationPaint);
        if (mEnabledBrightness) {
            mShadePaint.setColor(Color.argb(Math.round((1 - mHsv[2]) * 255), 0, 0, 0));
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mShadePaint);
        }
        double angle = Math.toRadians(mHsv[0]);
        float x = mCenterX + (float) Math.cos(angle) * mHsv[1] * mRadius;
        float y = mCenterY + (float) Math.sin(angle) * mHsv[1] * mRadius;
        mSelectorPaint.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, mSelectorRadius, mSelectorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mCenterX;
                float dy = event.getY() - mCenterY;
                mHsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
                mHsv[1] = Math.min((float) Math.hypot(dx, dy) / mRadius, 1);
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}

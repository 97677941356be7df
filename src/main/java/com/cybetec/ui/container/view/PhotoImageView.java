/*
 * Displays a photo or a video thumbnail loaded from the URI string held in the node's field. When
 * the node enables zoom, the user can pinch to zoom and drag the picture through an image matrix.
 * The constructor picks matrix or centred display, and onUpdate then loads the bitmap.
 * updateDrawable derives the fitting scale, the zoom limits and a centred start position. Touches
 * go first to the scale detector and then to the drag handling, and both paths change the shared
 * matrix and mCurrentScale through scale and translate, which keep the picture centred or
 * edge-bound via checkTransValue.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.cybetec.calc.node.ui.UINodePhotoVideo;
import com.cybetec.field.type.FieldBase;
import com.cybetec.ui.container.interfaces.IFieldView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.image.BitmapUtils;

public class PhotoImageView extends AppCompatImageView implements ILifeCycle, IFieldView {
    // We can be in one of these 3 states
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Gesture state. DRAG is entered only on a touch-down while the picture is zoomed beyond the
     * minimum, and only DRAG lets finger moves pan the picture.
     */
    private int mode = NONE;
    // Remember some things for zooming
    private PointF last = new PointF();
    /**
     * These are absolute matrix scale factors, not multiples of the fitted size. updateDrawable
     * replaces these defaults with the node's percentages of the fitting scale.
     */
    private float mMinScale = 1f;
    private float mMaxScale = 3f;
    private float mCurrentScale = 1f;
    /**
     * The view size comes from the node rect and is set only when zoom is enabled. The image size
     * is that of the loaded bitmap.
     */
    private int viewWidth, viewHeight;
    private int imageWidth, imageHeight;
    private ScaleGestureDetector mScaleDetector;
    private Matrix matrix;
    /**
     * Reused nine-value buffer that translate fills from the matrix to read the current
     * translation.
     */
    private float[] m;
    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The detector sees every event first, so a pinch can switch the mode to ZOOM before
            // the switch below runs.
            mScaleDetector.onTouchEvent(event);
            PointF curr = new PointF(event.getX(), event.getY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    last.set(curr);
                    // At the minimum scale a touch-down leaves the mode as it is, so an unzoomed
                    // picture cannot be dragged.
                    if (mCurrentScale != mMinScale)
                        mode = DRAG;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        float deltaX = curr.x - last.x;
                        float deltaY = curr.y - last.y;
                        // Moves by the distance since the previous event, then stores the current
                        // point so the next move is measured from it.
                        translate(deltaX, deltaY);
                        last.set(curr.x, curr.y);
                    }
                    break;

                // Lifting a finger ends dragging. A zoomed picture stays in ZOOM, so panning
                // resumes only after the next touch-down.
                case MotionEvent.ACTION_UP:
                    if (mCurrentScale != mMinScale)
                        mode = ZOOM;
                    else
                        mode = NONE;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    if (mCurrentScale != mMinScale)
                        mode = ZOOM;
                    else
                        mode = NONE;
                    break;
            }
            // Reapplied after every event because translate and scale change this matrix object in
            // place.
            setImageMatrix(matrix);

            invalidate();
            return true;
        }
    };
    private UINodePhotoVideo nodePhoto;

    public PhotoImageView(Context context, UINodePhotoVideo node) {
        super(context);
        nodePhoto = node;
        setWillNotDraw(false);
        // Without zoom, the matrix, the detector and the buffer stay null, and the bitmap is
        // simply centred.
        if (node.zoomEnabled) {
            viewWidth = nodePhoto.rect.width();
            viewHeight = nodePhoto.rect.height();
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            matrix = new Matrix();
            m = new float[9];
            mode = NONE;
            setImageMatrix(matrix);
            setScaleType(ImageView.ScaleType.MATRIX);
            setOnTouchListener(mOnTouchListener);
        } else
            setScaleType(ImageView.ScaleType.CENTER);
        // Loads the current field value right away, so the view shows it before any later update
        // call.
        onUpdate();
    }

    private void updateDrawable(Uri uri) {
        Bitmap bgimage;
        // Zoomable photos are decoded without the rect size, and other photos are sized to the
        // rect with the node's scale type. Anything not marked as a photo gets a video thumbnail
        // instead.
        if (nodePhoto.photo)
            if (nodePhoto.zoomEnabled) {
                bgimage = BitmapUtils.getPhotoZoomImageBitmap(getContext(), uri, nodePhoto.roundCorners);
            } else
                bgimage = BitmapUtils
                        .getPhotoImageBitmap(getContext(), uri, nodePhoto.rect.width(), nodePhoto.rect.height(),
                                nodePhoto.scaleType, nodePhoto.roundCorners);
        else
            bgimage = BitmapUtils
                    .createVideoThumbnail(getContext(), uri, nodePhoto.rect.width(), nodePhoto.rect.height(),
                            nodePhoto.scaleType, nodePhoto.roundCorners);

        setImageBitmap(bgimage);
        // Zoom setup runs only when a bitmap was produced, and only in zoom mode, where the matrix
        // exists.
        if (bgimage != null && nodePhoto.zoomEnabled)
        {
            imageWidth = bgimage.getWidth();
            imageHeight = bgimage.getHeight();
            float scaleX = (float) viewWidth / imageWidth;
            float scaleY = (float) viewHeight / imageHeight;
            // The smaller ratio fits the whole image in the view. For example, a 1000x500 view and
            // a 2000x2000 image give ratios 0.5 and 0.25, so the scale is 0.25.
            float scale = Math.min(scaleX, scaleY);
            // The zoom settings are percentages of that fitting scale. With a fit of 0.25, minZoom
            // 100 and maxZoom 300 give limits of 0.25 and 0.75.
            mMinScale = (float) nodePhoto.minZoom * scale / 100f;
            mMaxScale = (float) nodePhoto.maxZoom * scale / 100f;
            scale = (float) nodePhoto.defaultZoom * scale / 100f;
            // Leftover space at the default scale is split in half to centre the picture. At scale
            // 0.25 the example image is 500 wide in a 1000-wide view, so it shifts by 250
            // horizontally and 0 vertically.
            float redundantXSpace = (float) viewWidth - (scale * (float) imageWidth);
            float redundantYSpace = (float) viewHeight - (scale * (float) imageHeight);
            matrix.setScale(scale, scale);
            matrix.postTranslate(redundantXSpace / 2f, redundantYSpace / 2f);
            setImageMatrix(matrix);
            mCurrentScale = scale;
            mode = NONE;
        }
    }

    @Override
    public void onDelete() {
        setImageDrawable(null);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onUpdate() {
        // The old image is cleared first, so a null field leaves the view empty.
        setImageDrawable(null);
        String uriStr = nodePhoto.field.getString();
        Uri uri = uriStr != null ? Uri.parse(uriStr) : null;
        if (uri != null)
            updateDrawable(uri);

    }

    @Override
    public boolean hasKey(String key) {
        // Matches the field name case-insensitively.
        return (nodePhoto.field.name.equalsIgnoreCase(key));
    }

    @Override
    public String passField(boolean upload) {
        // Returns null, so this view supplies no value for upload.
        return null;
    }

    @Override
    public FieldBase getFieldToUpload() {
        return null;
    }

    @Override
    public void clearFieldOnUpload() {
        if (nodePhoto.clearOnUpload)
            clear();
    }

    @Override
    public void clearFieldOnPageOpen() {
        if (nodePhoto.clearOnPageOpen)
            clear();
    }

    /**
     * Clears both the stored field value and the shown image.
     */
    private void clear() {
        nodePhoto.field.setValue(null);
        setImageDrawable(null);
    }

    /**
     * Takes an absolute target scale, not a ratio; the detector's step factor is multiplied by
     * mCurrentScale before the call.
     */
    private void scale(float scaleFactor, float focusX, float focusY) {
        float mScale = scaleFactor;
        // Clamps the target to the limits. For example, a current scale of 1, limits of 1 to 3 and
        // a step of 1.5 give 1.5, and the matrix is then scaled by the ratio 1.5 / 1.
        if (mScale > mMaxScale)
            mScale = mMaxScale;
        else if (mScale < mMinScale)
            mScale = mMinScale;
        if (mScale != mCurrentScale) {
            float diffScale = mScale / mCurrentScale;
            // While either side still fits inside the view, the zoom pivots on the view centre;
            // otherwise it pivots on the gesture focus point.
            if (((imageWidth * mScale) <= viewWidth) || ((imageHeight * mScale) <= viewHeight))
                matrix.postScale(diffScale, diffScale, viewWidth / 2, viewHeight / 2);
            else
                matrix.postScale(diffScale, diffScale, focusX, focusY);
            mCurrentScale = mScale;
            // A zero move re-clamps the translation to the new scaled size, so zooming out never
            // leaves a gap at one edge.
            translate(0f, 0f);
        }
    }

    private void translate(float deltaX, float deltaY) {
        // Reads the current translation, clamps the requested one, and posts only the difference,
        // so the matrix scale stays untouched.
        matrix.getValues(m);
        float transX = m[Matrix.MTRANS_X];
        float transY = m[Matrix.MTRANS_Y];
        float fixTransX = checkTransValue(transX + deltaX, viewWidth, imageWidth * mCurrentScale);
        float fixTransY = checkTransValue(transY + deltaY, viewHeight, imageHeight * mCurrentScale);
        float k = fixTransX - transX;
        float j = fixTransY - transY;
        if (k != 0 || j != 0)
            matrix.postTranslate(k, j);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception thrown while drawing is printed and not passed on.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the allowed translation on one axis. An image no larger than the view is centred;
     * otherwise the translation is kept between viewSize - imageSize and 0. With a 1000 view and a
     * 1500 image, -700 becomes -500 and 50 becomes 0, while an 800 image always gets 100.
     */
    private float checkTransValue(float trans, float viewSize, float imageSize) {
        float transValue = trans;
        if (imageSize <= viewSize)
            transValue = (viewSize - imageSize) / 2f;
        else if (trans < (viewSize - imageSize))
            transValue = viewSize - imageSize;
        else if (trans > 0)
            transValue = 0;
        return transValue;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Entering ZOOM stops finger moves from panning while a pinch is in progress.
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            scale(scaleFactor * mCurrentScale, detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // A zoomed picture keeps ZOOM; the mode falls back to NONE only at the minimum scale.
            if (mCurrentScale == mMinScale)
                mode = NONE;
        }
    }
}

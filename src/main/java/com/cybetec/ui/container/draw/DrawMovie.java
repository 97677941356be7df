/*
 * Draws an animated Movie into a node's rectangle, choosing the frame from wall-clock time and
 * placing it with a matrix built from the node's scale type and gravity. Each drawOnCanvas call
 * sets the frame, rebuilds the matrix through configureBounds and draws under a saved canvas
 * state. The host view must call it repeatedly for the movie to animate.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;

import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.ui.container.UIContainerView;

public class DrawMovie extends DrawObjectBase<UINodeImage> {

    /**
     * Package-private so that MovieView can read the duration when it decides whether to keep
     * redrawing.
     */
    Movie movie;
    /**
     * Zero means playback has not started yet; it is set to the time of the first draw.
     */
    private long movieStart;
    private Matrix drawMatrix = new Matrix();
    private Paint paint;

    DrawMovie(UIContainerView parent, UINodeImage node, Movie movie) {
        super(parent, node);

        this.movie = movie;

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        long now = System.currentTimeMillis();

        if (movieStart == 0) {
            movieStart = now;
        }

        if (movie.duration() > 0) {
            // Elapsed time wraps modulo the duration so that playback loops; for example, 2500 ms
            // elapsed in a 1000 ms movie shows the frame at 500.
            int relTime = (int) ((now - movieStart) % movie.duration());
            movie.setTime(relTime);
        } else {
            // A zero duration means a still image, so frame 0 is shown.
            movie.setTime(0);
        }

        configureBounds();

        // Restoring to this count afterwards undoes the concat, even when the draw throws.
        int state = canvas.getSaveCount();

        canvas.save();
        canvas.concat(drawMatrix);

        try {
            movie.draw(canvas, 0, 0, paint);
        } catch (Exception e) {
            e.printStackTrace();
        }

        canvas.restoreToCount(state);

    }

    // Gravity values: 2 centers, 1 aligns to the right/bottom edge, others to the left/top.
    private void configureBounds() {
        int mw = movie.width();
        int mh = movie.height();
        int rw = node.rect.width();
        int rh = node.rect.height();

        float rel1 = 1.0f * rw / mw;
        float rel2 = 1.0f * rh / mh;

        float coef = 1.0f;
        float dx = 0;
        float dy = 0;

        if (node.scaleType == 1) { // stretch to the rect
            drawMatrix.setScale(rel1, rel2);
        } else if (node.scaleType == 2) { // cover the rect, centered
            // Positive when the movie is relatively wider than the rect, so it is scaled to the
            // rect's height and overflows sideways; a 200x100 movie in a 100x100 rect gets coef 1
            // and dx -50.
            if ((mw * rh) - (rw * mh) > 0) {
                coef = 1.0f * rh / mh;
                dx = (rw - (mw * coef)) / 2;
            } else {
                coef = 1.0f * rw / mw;
                dy = (rh - (mh * coef)) / 2;
            }
            drawMatrix.setScale(coef, coef);
            drawMatrix.postTranslate(dx, dy);
        } else if (node.scaleType == 0) { // fit inside the rect, aligned by gravity

            // Negative when the movie is relatively taller, so the height limits the scale; a
            // 100x200 movie in a 100x100 rect gets coef 0.5, is drawn 50 wide, and gets dx 25 when
            // centered.
            if ((mw * rh) - (rw * mh) < 0) {
                coef = 1.0f * rh / mh;
                if (node.horGravity == 2) {
                    dx = (rw - (mw * coef)) / 2;
                } else if (node.horGravity == 1) {
                    dx = rw - (mw * coef);
                }
            } else {
                coef = 1.0f * rw / mw;
                if (node.vertGravity == 2) {
                    dy = (rh - (mh * coef)) / 2;
                } else if (node.vertGravity == 1) {
                    dy = rh - (mh * coef);
                }
            }
            drawMatrix.setScale(coef, coef);
            drawMatrix.postTranslate(dx, dy);

        } else { // original size, aligned by gravity

            drawMatrix.setScale(1.0f, 1.0f);

            // These offsets are computed in integers, so an odd difference rounds toward zero
            // before the translate.
            if (node.horGravity == 2) {
                dx = (rw - mw) / 2;
            } else if (node.horGravity == 1) {
                dx = (rw - mw);
            }

            if (node.vertGravity == 2) {
                dy = (rh - mh) / 2;
            } else if (node.vertGravity == 1) {
                dy = (rh - mh);
            }

            drawMatrix.postTranslate(dx, dy);
        }

    }
}

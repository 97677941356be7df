/*
 * Hosts a DrawMovie in a standalone View that keeps redrawing itself while the movie has a nonzero
 * duration.
 */
package com.cybetec.ui.container.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.view.View;

import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.ui.container.UIContainerView;

public class MovieView extends View {

    private DrawMovie drawMovie;

    public MovieView(Context context, UIContainerView parent, Movie movie, UINodeImage node) {
        super(context);

        drawMovie = new DrawMovie(parent, node, movie);

        // Rendering goes through a software layer, and setWillNotDraw(false) ensures that onDraw
        // is called.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawMovie.drawOnCanvas(canvas);

        // Invalidating from inside onDraw schedules the next frame, while a zero-duration movie is
        // drawn only when something else invalidates the view.
        if (drawMovie.movie.duration() > 0) {
            invalidate();
        }
    }
}

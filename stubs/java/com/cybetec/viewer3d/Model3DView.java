/* Stand-in for the 3-D viewer's Model3DView (com.cybetec.viewer3d); the renderer is not in this build. */
package com.cybetec.viewer3d;

import android.content.Context;
import android.view.View;

import com.cybetec.viewer3d.model.SceneLoadModel;

import java.nio.ByteBuffer;

/**
 * A view that shows a 3-D scene. Without the renderer it keeps the scene it is given but draws
 * nothing, so its frame is blank.
 */
public class Model3DView extends View {
    private SceneLoadModel mScene;

    public Model3DView(Context context) {
        super(context);
    }

    public void updateScene(SceneLoadModel scene) {
        mScene = scene;
        invalidate();
    }

    public void clearScene() {
        mScene = null;
        invalidate();
    }

    /** Returns the last frame as RGBA pixels, 4 bytes for each pixel of the view; here all blank. */
    public ByteBuffer getGLBuffer() {
        return ByteBuffer.allocate(getWidth() * getHeight() * 4);
    }
}

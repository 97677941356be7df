/* Stand-in for the 3-D viewer's ColorTexture (com.cybetec.viewer3d.texture); the renderer is not in this build. */
package com.cybetec.viewer3d.texture;

/**
 * A texture of one plain colour.
 */
public class ColorTexture extends Texture {
    protected final int mColor;

    public ColorTexture(String filename, int color) {
        super(filename);
        mColor = color;
    }
}

/* Stand-in for the 3-D viewer's Texture (com.cybetec.viewer3d.texture); the renderer is not in this build. */
package com.cybetec.viewer3d.texture;

/**
 * A texture of a model, under the file name the model refers to it by.
 */
public class Texture {
    protected final String mFilename;

    public Texture(String filename) {
        mFilename = filename;
    }
}

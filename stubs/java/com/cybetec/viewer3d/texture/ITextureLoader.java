/* Stand-in for the 3-D viewer's ITextureLoader (com.cybetec.viewer3d.texture); the renderer is not in this build. */
package com.cybetec.viewer3d.texture;

/**
 * Gives the texture to use for a texture file of a model.
 */
public interface ITextureLoader {
    /** Returns the texture for the file, or null to use the file itself. */
    Texture loadTexture(String textureFilename);
}

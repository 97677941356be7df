/* Stand-in for the 3-D viewer's SceneLoadModel (com.cybetec.viewer3d.model); the renderer is not in this build. */
package com.cybetec.viewer3d.model;

import com.cybetec.viewer3d.texture.ITextureLoader;

/**
 * What to load into a 3-D scene: a model file in the assets and who gives its textures.
 */
public class SceneLoadModel {
    /** The assets folder the model and its textures are in. */
    public String assetDir;
    /** The model's file name inside assetDir. */
    public String assetFilename;
    /** Gives a texture in place of a texture file; null keeps the file. */
    public ITextureLoader textureLoader;
}

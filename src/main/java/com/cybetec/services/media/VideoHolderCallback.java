/*
 * Gives a PlayItem its video surface, which may be null, and shows its loading icon.
 */
package com.cybetec.services.media;

import android.view.SurfaceHolder;

public interface VideoHolderCallback {

    SurfaceHolder getHolder();

    public void showLoadingIcon(boolean show);
}

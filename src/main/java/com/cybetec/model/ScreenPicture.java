/*
 * Pairs a picture with its display size and decides once, at construction, whether it is small. A
 * picture is small only if it has no url and both sides fit SMALL_PICTURE_SIZE, e.g. 50 by 60 with
 * a size of 64. Set that static value before constructing; equality compares picture hashes only.
 */
package com.cybetec.model;

import com.cybetec.model.data.Picture;

public class ScreenPicture {

    public static int SMALL_PICTURE_SIZE;

    public boolean isSmall;

    public Picture picture;
    public int width;
    public int height;

    public ScreenPicture(Picture picture) {
        this.picture = picture;
        this.width = picture.width;
        this.height = picture.height;
        init();
    }

    public ScreenPicture(Picture picture, int width, int height) {
        this.picture = picture;
        this.width = width;
        this.height = height;
        init();
    }

    private void init() {
        if (picture.url == null) {
            isSmall = (width <= SMALL_PICTURE_SIZE && height <= SMALL_PICTURE_SIZE);
        } else {
            isSmall = false;
        }
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ScreenPicture) && ((ScreenPicture) o).picture.hash.equals(picture.hash);
    }
}

/*
 * Describes a picture to load. Two requests are equal when hash and isSmall match, so the small
 * and full versions of a picture stay distinct; url, file, path and isStatic are ignored.
 */
package com.cybetec.model;

import java.io.File;

public class LoadPicture {

    public final String hash;
    public final boolean isStatic;
    public String url;
    public File file;
    public String path;
    public boolean isSmall;

    public LoadPicture(String hash, boolean isSmall, boolean isStatic) {
        this.hash = hash;
        this.isSmall = isSmall;
        this.isStatic = isStatic;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LoadPicture) {
            LoadPicture lp = (LoadPicture) o;
            return lp.hash.equals(hash) && lp.isSmall == isSmall;
        }
        return false;
    }
}

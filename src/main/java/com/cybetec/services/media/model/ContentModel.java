/*
 * Mutable playback state of the main content: its URI plus progress, position and duration.
 */
package com.cybetec.services.media.model;

import android.net.Uri;

public class ContentModel {
    public float currentProgress;
    public Uri uri;
    public int currentPosition;
    public int duration;

    public ContentModel(Uri uri) {
        this.uri = uri;
    }
}

/*
 * Mutable holder for the ad being played: its media URI, click-through URL, playback progress and
 * position, duration, and the interactive media ads Ad object.
 */
package com.cybetec.services.media.model;

import android.net.Uri;

import com.google.ads.interactivemedia.v3.api.Ad;

public class AdInfo {
    public Uri uri;
    public String clickUrl;
    public float currentProgress;
    public int currentPosition;
    public int duration;
    public Ad ad;
}

/*
 * Builds one shared Picasso instance on first request, with debug indicators turned off and
 * downloads going through an OkHttp client, and returns that same instance to every later caller.
 */
package com.dorlebex.sdk.api.picasso_related;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

public class ImageLoader2 {

    private static Picasso instance = null;

    public static Picasso getPicasso(Context context) {
        // Only the first call's context builds the instance; later calls get the cached one
        // whatever context they pass.
        if (instance == null) {
            instance = new Picasso.Builder(context)
                    .indicatorsEnabled(false)
                    .downloader(new OkHttpDownloader(new OkHttpClient()))
                    .build();
        }
        return instance;
    }

}

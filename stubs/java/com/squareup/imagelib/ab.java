/*
 * Stand-in for com.squareup.imagelib.ab, a class of an image-loading library that no registry
 * serves; written from its one caller in this tree (ImageLoader2).
 */
package com.squareup.imagelib;

import com.squareup.okhttp.OkHttpClient;

/**
 * Downloader over an OkHttpClient, handed to the loader's builder. The stand-in loader reads
 * local files only, so it never asks for a download.
 */
public class ab {

    final OkHttpClient client;

    public ab(OkHttpClient client) {
        this.client = client;
    }
}

package com.dorlebex.sdk.api.picasso_related;

import android.content.Context;

import com.squareup.imagelib.ab;
import com.squareup.imagelib.ac;
import com.squareup.okhttp.OkHttpClient;

public class ImageLoader2 {

    private static ac instance = null;

    /**
     * Built on the first call and reused after that; the context passed on later calls is ignored.
     */
    public static ac getPicasso(Context context) {
        if (instance == null) {
            instance = new ac.a_2(context)
                    .a(false)
                    .a(new ab(new OkHttpClient()))
                    .a();
        }
        return instance;
    }

}

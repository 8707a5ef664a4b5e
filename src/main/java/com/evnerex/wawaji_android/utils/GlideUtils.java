/*
 * Static shortcuts that load a URL into an ImageView through a given RequestManager, with or
 * without RequestOptions applied.
 */
package com.evnerex.wawaji_android.utils;

import android.widget.ImageView;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

public class GlideUtils {
    public static void loadImage(RequestManager glide, String url, ImageView imageView) {
        glide.load(url).into(imageView);
    }

    public static void loadImage(RequestManager glide, RequestOptions options, String url, ImageView imageView) {
        glide.load(url).apply(options).into(imageView);
    }
}

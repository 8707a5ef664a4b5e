package com.evnerex.wawaji_android.utils;

import android.widget.ImageView;

/**
 * Callers pass in the glide object; these helpers never create one.
 */
public class GlideUtils {
    public static void loadImage(com.bumptech.glide.j glide, String url, ImageView imageView) {
        glide.a(url).a(imageView);
    }

    public static void loadImage(com.bumptech.glide.j glide, com.bumptech.glide.f.e_2 options, String url, ImageView imageView) {
        glide.a(url).a(options).a(imageView);
    }
}

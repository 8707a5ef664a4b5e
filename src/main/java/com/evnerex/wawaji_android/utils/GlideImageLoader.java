/*
 * Adapts Glide to the banner library's ImageLoader: each banner image is loaded from path, which
 * can be anything Glide accepts, by the RequestManager given at construction.
 */
package com.evnerex.wawaji_android.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.youth.banner.loader.ImageLoader;

public class GlideImageLoader extends ImageLoader {
    private final RequestManager glide;

    public GlideImageLoader(RequestManager glide) {
        this.glide = glide;
    }

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        glide.load(path).into(imageView);
    }
}

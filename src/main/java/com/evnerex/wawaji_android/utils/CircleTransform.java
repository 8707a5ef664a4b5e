/*
 * Glide's CircleCrop under another name; both constructors build the same transform as
 * CircleCrop's own.
 */
package com.evnerex.wawaji_android.utils;

import android.content.Context;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Glide---圆形: Glide's own circle crop.
 */
public class CircleTransform extends CircleCrop {

    public CircleTransform() {
    }

    public CircleTransform(Context context) {
    }
}

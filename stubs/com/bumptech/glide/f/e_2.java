// Stands in for the shrunk name of Glide's RequestOptions (4.8.0): static a(transformation) is bitmapTransform,
// a(resId) placeholder, b(resId) error.
package com.bumptech.glide.f;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestOptions;

public class e_2 extends RequestOptions {
    public static e_2 a(@NonNull Transformation<Bitmap> transformation) {
        return (e_2) new e_2().transform(transformation);
    }

    public e_2 a(int resourceId) {
        return (e_2) placeholder(resourceId);
    }

    public e_2 b(int resourceId) {
        return (e_2) error(resourceId);
    }
}

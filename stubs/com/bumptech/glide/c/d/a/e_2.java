// Stands in for the shrunk name of Glide's BitmapTransformation (4.8.0): a(pool, bitmap, w, h) is transform and
// a(digest) is updateDiskCacheKey.
package com.bumptech.glide.c.d.a;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public abstract class e_2 extends BitmapTransformation {
    protected abstract Bitmap a(@NonNull com.bumptech.glide.c.b.a.e_2 pool, @NonNull Bitmap toTransform,
                                int outWidth, int outHeight);

    public abstract void a(@NonNull MessageDigest messageDigest);

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return a(new com.bumptech.glide.c.b.a.e_2(pool), toTransform, outWidth, outHeight);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        a(messageDigest);
    }
}

// Stands in for the shrunk name of Glide's BitmapPool (4.8.0): wraps the real pool; a(w, h, config) is get.
package com.bumptech.glide.c.b.a;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class e_2 {
    private final BitmapPool pool;

    public e_2(BitmapPool pool) {
        this.pool = pool;
    }

    @NonNull
    public Bitmap a(int width, int height, Bitmap.Config config) {
        return pool.get(width, height, config);
    }
}

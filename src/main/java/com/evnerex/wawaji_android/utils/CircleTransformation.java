/*
 * Glide transformation that paints the source as a circle centred in the output. The circle's
 * radius is half the shorter side minus the radius field, so that field works as an inset from the
 * edge.
 */
package com.evnerex.wawaji_android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide---圆形
 *
 */
public class CircleTransformation extends BitmapTransformation {

    private int radius;

    public CircleTransformation(int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform == null) {
            return null;
        }
        // Reuses a pooled bitmap of the output size when the pool has one; otherwise a new one is
        // created.
        Bitmap target = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        if (target == null) {
            target = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        // The shader draws the source from the top-left without scaling, and CLAMP repeats its
        // edge pixels beyond its bounds.
        BitmapShader shader = new BitmapShader(toTransform, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        float x = outWidth / 2f;
        float y = outHeight / 2f;
        // For a 200x100 output with radius 10, the centre is (100, 50) and the height is shorter,
        // so the circle radius is 50 - 10 = 40. A square output takes the width branch.
        float outerRadius = outWidth > outHeight ? y - radius : x - radius;
        canvas.drawCircle(x, y, outerRadius, paint);
        return target;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest digest) {

    }
}

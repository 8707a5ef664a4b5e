/*
 * Glide transformation that draws the image as a rectangle with rounded corners, inset by margin
 * pixels on every side. The shader maps the source to the top-left without scaling, so the
 * rectangle shows whichever source pixels lie under it, with edge pixels repeated by CLAMP where
 * the source is smaller than the output.
 */
package com.evnerex.wawaji_android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide---圆角矩形
 *
 */
public class RoundedCornersTransformation extends BitmapTransformation{
    private int radius = 0;
    private int margin;

    public RoundedCornersTransformation(int radius,int margin){
        super();
        this.margin = margin;
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform == null) {
            return null;
        }

        // Reuses a pooled bitmap of the exact output size, and creates a new one only when the
        // pool has none.
        Bitmap target = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        if (target == null) {
            target = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(toTransform, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        // For a 100x100 output with margin 5 and radius 10, the rectangle spans 5 to 95 on both
        // axes and has 10-pixel corners.
        RectF rectF = new RectF(margin, margin, outWidth - margin, outHeight - margin);
        canvas.drawRoundRect(rectF, this.radius, this.radius, paint);
        return target;
    }

    // The cache key names this transformation with its radius and margin, so images drawn with
    // other values are cached apart.
    @Override
    public void updateDiskCacheKey(MessageDigest digest) {
        digest.update((getClass().getName() + ":" + radius + ":" + margin).getBytes(Charset.forName("UTF-8")));
    }
}

/*
 * Glide transformation that rounds all four corners, or only the top or the bottom pair, with a
 * radius taken from a dimension resource. The source is painted through a shader: first as a plain
 * rectangle that squares off the corners meant to stay straight, then as a rounded rectangle over
 * the whole output.
 */
package com.evnerex.wawaji_android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide---圆角
 *
 */
public class CornerTransformation extends BitmapTransformation {

    public enum CornerType {
        ALL,
        TOP,
        BOTTOM
    }

    private int margin = 0;
    private CornerType cornerType = CornerType.ALL;

    /**
     * margin is a dimension resource id that is turned into pixels; passing 0 leaves the radius at
     * 0.
     */
    public CornerTransformation(Context context, int margin, CornerType cornerType) {
        if (margin != 0) {
            this.margin = context.getResources().getDimensionPixelOffset(margin);
        }
        this.cornerType = cornerType;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform == null) {
            return null;
        }

        Bitmap target = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        if (target == null) {
            target = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(toTransform, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        // For a 100x100 output with an 8-pixel radius, TOP fills y from 8 to 100, which squares
        // the bottom corners, and the rounded rectangle then adds the top. BOTTOM fills y from 0
        // to 92, giving the opposite result. ALL draws only the rounded rectangle.
        switch (cornerType) {
            case TOP:
                canvas.drawRect(new RectF(0, margin, outWidth, outHeight), paint);
                break;
            case BOTTOM:
                canvas.drawRect(new RectF(0, 0, outWidth, outHeight - margin), paint);
                break;
            default:
                break;
        }
        canvas.drawRoundRect(new RectF(0, 0, outWidth, outHeight), margin, margin, paint);
        return target;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest digest) {

    }

}

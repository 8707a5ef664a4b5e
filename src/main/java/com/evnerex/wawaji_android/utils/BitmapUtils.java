/*
 * Turns drawables into bitmaps. loadBitmap fetches a drawable by resource id through ContextCompat
 * and hands it to drawableToBitmap. That method either reuses the bitmap already inside a
 * BitmapDrawable or renders the drawable onto a fresh ARGB_8888 bitmap.
 */
package com.evnerex.wawaji_android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class BitmapUtils {

    /**
     * A BitmapDrawable gives its own bitmap; any other drawable is drawn at its intrinsic size
     * (at least 1x1).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The null check matters because a BitmapDrawable can hold no bitmap; such a drawable
        // falls through to the drawing path instead of returning null.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A ColorDrawable, or a shape without a set size, reports -1. The floor of 1 keeps
        // createBitmap from rejecting a zero or negative size, so a ColorDrawable becomes a 1x1
        // bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable draws into its bounds, which may be empty or stale, so they are set to the
        // whole bitmap first. This changes the drawable's own bounds for later users too.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap loadBitmap(Context context, int resId) {
        return drawableToBitmap(ContextCompat.getDrawable(context, resId));
    }
}

/*
 * Draws a round control made of three layers: a scaled background image, a filled pie wedge
 * showing how much of round is left out of 30, and a centred catch-button image on top. The
 * constructor sizes and centres every bitmap and rectangle once from dimension resources, so
 * onDraw only has to pick a colour and an angle. The owner sets the count with setRound and the
 * button look with setCatchActive or toggleCatchState. Only toggleCatchState requests a redraw, so
 * after the other two the new state shows on the next draw.
 */
package com.evnerex.wawaji_android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.utils.BitmapUtils;

/**
 * 用户操控界面
 */

public class ControlView extends View {

    private Bitmap background;
    private int bgWidth;
    private int bgHeight;
    private Rect bgRect;
    private int arcHeight;
    private int arcWidth;
    private RectF arcRect;
    private Paint paint;
    /**
     * The remaining count that drives the wedge. Each unit is 12 degrees, so 30 fills the whole
     * circle. It starts at 0, which draws an empty wedge in the low colour.
     */
    private int round = 0;
    private int catchWidth;
    private int catchHeight;
    private Bitmap catchGreyBitmap;
    private Bitmap catchBitmap;
    /**
     * The image drawn over the wedge, always one of the three scaled catch bitmaps, starting with
     * the grey one.
     */
    private Bitmap currentBitmap;
    private Bitmap catchDeepBitmap;
    private Rect catchRect;
    private int colorHigh;
    private int colorMid;
    private int colorLow;

    public ControlView(Context context) {
        this(context, null);
    }

    public ControlView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        setWillNotDraw(false);
        background = BitmapUtils.loadBitmap(context, R.mipmap.control_view_bg);
        bgWidth = getResources().getDimensionPixelSize(R.dimen.x244);
        bgHeight = getResources().getDimensionPixelSize(R.dimen.y244);
        // Each bitmap is scaled once here to the size it is drawn at, so drawing into a rect of
        // the same size needs no further scaling; the scaled copy replaces the loaded bitmap.
        background = Bitmap.createScaledBitmap(background, bgWidth, bgHeight, true);
        bgRect = new Rect(0, 0, bgWidth, bgHeight);
        arcHeight = getResources().getDimensionPixelSize(R.dimen.y236);
        arcWidth = getResources().getDimensionPixelSize(R.dimen.x236);
        // Centres the arc bounds inside the background. For example, a 200 px background and a 190
        // px arc leave a 5 px inset on each side.
        arcRect = new RectF((bgWidth - arcWidth)/2f, (bgHeight - arcHeight)/2f, (bgWidth - arcWidth)/2f + arcWidth, (bgHeight - arcHeight)/2f + arcHeight);
        catchWidth = getResources().getDimensionPixelSize(R.dimen.x194);
        catchHeight = getResources().getDimensionPixelSize(R.dimen.y194);
        catchBitmap = BitmapUtils.loadBitmap(context, R.mipmap.game_catch);
        catchBitmap = Bitmap.createScaledBitmap(catchBitmap, catchWidth, catchHeight, true);
        catchGreyBitmap = BitmapUtils.loadBitmap(context, R.mipmap.game_catch_grey);
        catchGreyBitmap = Bitmap.createScaledBitmap(catchGreyBitmap, catchWidth, catchHeight, true);
        catchDeepBitmap = BitmapUtils.loadBitmap(context, R.mipmap.game_catch_deep);
        catchDeepBitmap = Bitmap.createScaledBitmap(catchDeepBitmap, catchWidth, catchHeight, true);
        currentBitmap = catchGreyBitmap;
        catchRect = new Rect((bgWidth - catchWidth)/2, (bgHeight - catchHeight)/2, (bgWidth - catchWidth)/2 + catchWidth, (bgHeight - catchHeight)/2 + catchHeight);
        colorHigh = Color.argb(255, 25, 237, 85);
        colorMid = Color.argb(255, 255, 228, 1);
        colorLow = Color.argb(255, 255, 52, 85);
    }

    public void setRound(int round) {
        this.round = round;
    }

    public int getRound() {
        return round;
    }

    public void setCatchActive(boolean isActive){
        if (isActive) {
            currentBitmap = catchBitmap;
        } else {
            currentBitmap = catchGreyBitmap;
        }
    }

    /**
     * Switches between the pressed (deep) image and the normal catch image. From the grey state
     * the first call goes to deep and the second to normal; it never goes back to grey.
     */
    public void toggleCatchState() {
        if (currentBitmap != catchDeepBitmap) {
            currentBitmap = catchDeepBitmap;
        } else {
            currentBitmap = catchBitmap;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.e(ControlView.class.getSimpleName(), round + "");
        canvas.drawBitmap(background, null, bgRect, null);
        //绘制剩余圆弧
        if (round >= 20) {
            paint.setColor(colorHigh);
        } else if (round >= 10){
            paint.setColor(colorMid);
        } else {
            paint.setColor(colorLow);
        }
        paint.setAntiAlias(true);
        // The wedge always ends at the top (start plus sweep is -90 + 360 = 270 degrees), and its
        // start moves clockwise 12 degrees for each spent unit. Round 20 gives start 30 and sweep
        // 240, two thirds of the circle; round 30 gives a full circle; round 0 gives zero sweep.
        // useCenter true fills it as a pie.
        canvas.drawArc(arcRect, -90 + (30 - round) * 12, 360 - (30 - round) * 12, true, paint);
        // Drawn last so the catch image covers the centre of the wedge.
        canvas.drawBitmap(currentBitmap, null, catchRect, null);
    }

}

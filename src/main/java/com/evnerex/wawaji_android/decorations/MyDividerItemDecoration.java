/*
 * Draws a solid line of fixed height at the bottom of each attached RecyclerView child, inside the
 * space that getItemOffsets reserves under every item. Color and height come from resource IDs,
 * margins can inset the line from either side, and the final attached child can be left without a
 * line.
 */
package com.evnerex.wawaji_android.decorations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evnerex.wawaji_android.R;

/**
 * 绘制横向的分隔线
 */
public class MyDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Reused by onDraw for each child's decorated bounds, so drawing allocates no Rect.
     */
    private final Rect bounds = new Rect();
    private Context context;
    private Paint paint;
    private int color;
    private int leftMargin = 0;
    private int rightMargin = 0;
    private int dividerHeight;
    private boolean showLastDivider = true;

    /**
     * color and height are resource IDs, resolved here into a color value and whole pixels.
     */
    public MyDividerItemDecoration(Context context, int color, int height) {
        this.context = context;
        Resources resources = context.getResources();
        this.color = resources.getColor(color);
        this.dividerHeight = resources.getDimensionPixelOffset(height);
        paint = new Paint();
        paint.setColor(this.color);
    }

    public MyDividerItemDecoration(Context context) {
        this(context, R.color.divider_color, R.dimen.y1);
    }

    /**
     * Takes a dimension resource ID, not pixels, and resolves it through the context kept by the
     * constructor.
     */
    public void setLeftMargin(int margin) {
        this.leftMargin = context.getResources().getDimensionPixelOffset(margin);
    }

    public void setRightMargin(int margin) {
        this.rightMargin = context.getResources().getDimensionPixelOffset(margin);
    }

    public void setShowLastDivider(boolean showLastDivider) {
        this.showLastDivider = showLastDivider;
    }

    @Override
    public void onDraw(final Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        canvas.save();
        final int left;
        final int right;
        // With clipToPadding the line spans only the content area and is clipped to it; save and
        // restore keep that clip from affecting later drawing on the canvas.
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            canvas.clipRect(left, parent.getPaddingTop(), right,
                    parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Skips the last attached child, which is the last visible row and not necessarily the
            // adapter's last item.
            if (!showLastDivider && i == childCount - 1) {
                break;
            }
            final View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, bounds);
            // Adding translationY keeps the line with its row while the row animates; the line
            // fills the bottom dividerHeight pixels of the offset reserved below.
            final int bottom = bounds.bottom + Math.round(child.getTranslationY());
            final int top = bottom - dividerHeight;
            canvas.drawRect(left + leftMargin, top, right - rightMargin, bottom, paint);
        }
        canvas.restore();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, dividerHeight);
    }
}

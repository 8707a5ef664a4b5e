/*
 * Pads RecyclerView items horizontally with two pixel widths that swap between even and odd layout
 * positions, and sets every vertical offset to zero.
 */
package com.evnerex.wawaji_android.decorations;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * <p>
 * 针对每行两列的GridLayout调整间距，奇偶列左右间距互换。
 * </p>
 *
 */
public class GridLayoutSpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int leftSpacing;
    private int rightSpacing;

    public GridLayoutSpacesItemDecoration(int leftSpacing, int rightSpacing) {
        this.leftSpacing = leftSpacing;
        this.rightSpacing = rightSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        //水平间隔
        if (parent.getChildLayoutPosition(view) % 2 == 0) {
            // Even positions keep (left, right) and odd ones swap them, so with (16, 8) the outer
            // edges get 16 and the inner gap is 8 + 8 = 16, assuming two single-span items per
            // row.
            outRect.left = leftSpacing;
            outRect.right = rightSpacing;
        } else {
            outRect.left = rightSpacing;
            outRect.right = leftSpacing;
        }

        //垂直间隔：
        outRect.top = 0;
        outRect.bottom = 0;
    }
}

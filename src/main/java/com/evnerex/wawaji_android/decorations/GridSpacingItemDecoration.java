/*
 * Adds spacing around the cells of a grid RecyclerView from a column count, a spacing in pixels,
 * and a flag that says whether the outer edges get spacing too. The column is the adapter position
 * modulo spanCount, which assumes every item takes one span.
 */
package com.evnerex.wawaji_android.decorations;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * 列数
     */
    private int spanCount;
    /**
     * 间隔
     */
    private int spacing;
    /**
     * 包含边距
     */
    private boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position，itemView获取position
        int column = position % spanCount; // item column，获取item所在的列数

        if (includeEdge) {
            //在划分item间距的时候，需要考虑是否考虑四周的边距
            //需要从左到右算出每格，所以column从0开始或者column+1为第几个
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            //第一行的顶部要有间距
            if (position < spanCount) {
                outRect.top = spacing;
            }
            //每一个的底部都要有间距
            outRect.bottom = spacing;
        } else {
            // With spanCount 3 and spacing 30, columns 0, 1 and 2 get left 0, 10, 20 and right 20,
            // 10, 0, so the outer edges get no space and each inner gap is 30.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Without edge spacing, only rows after the first get a top gap, which places the
            // space between rows.
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}

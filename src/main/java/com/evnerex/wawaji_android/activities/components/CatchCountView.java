/*
 * Counts catches in memory and mirrors the total into one TextView, which stays hidden while the
 * count is zero.
 */
package com.evnerex.wawaji_android.activities.components;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * The catches of the current run: count_add shows "x" and the count from the first catch on.
 */
public class CatchCountView {
    private final TextView countAdd;
    private int count;

    public CatchCountView(Context context, View container, View countAdd) {
        this.countAdd = (TextView) countAdd;
        this.countAdd.setVisibility(View.INVISIBLE);
    }

    /**
     * The first call shows "x1", the second "x2", and so on until clear.
     */
    public void increase() {
        count++;
        countAdd.setText("x" + count);
        countAdd.setVisibility(View.VISIBLE);
    }

    /**
     * Resets to zero and hides the label, so the next increase shows "x1" again.
     */
    public void clear() {
        count = 0;
        countAdd.setVisibility(View.INVISIBLE);
    }

    public int getCount() {
        return count;
    }
}

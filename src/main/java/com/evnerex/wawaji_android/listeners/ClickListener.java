/*
 * onClick calls handleClick, whose default calls onViewClick, whose default does nothing. An
 * override of handleClick that skips super means onViewClick never runs.
 */
package com.evnerex.wawaji_android.listeners;

import android.view.View;

/**
 * A click listener whose subclasses override either handleClick or onViewClick.
 */
public abstract class ClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        handleClick(v);
    }

    public void handleClick(View v) {
        onViewClick(v);
    }

    public void onViewClick(View v) {
    }
}

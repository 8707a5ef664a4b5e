/*
 * A ViewPager with only the two-argument constructor, so it can be inflated from a layout but not
 * built in code.
 */
package com.evnerex.wawaji_android.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager below the time-limit room's video.
 */
public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

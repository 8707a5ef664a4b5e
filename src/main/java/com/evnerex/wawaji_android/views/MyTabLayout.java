/*
 * Adds a tap callback to TabLayout by putting its own click listener on each tab's view as the tab
 * is added. The callback carries no tab and no position. It fires on every tap, including a tap on
 * the tab that is already selected; selection changes still reach the usual TabLayout listeners.
 */
package com.evnerex.wawaji_android.views;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The design library's TabLayout (its Tab, OnTabSelectedListener and TabLayoutOnPageChangeListener
 * are used through this name) that also reports each tap on a tab.
 */
public class MyTabLayout extends TabLayout {

    /**
     * Read at tap time, so it can be set or replaced after tabs exist. While it is null, taps only
     * select.
     */
    private OnTabClickListener onTabClickListener;

    public MyTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
        this.onTabClickListener = onTabClickListener;
    }

    /**
     * Every addTab overload ends here. The tab's view still selects the tab after its click listener.
     */
    @Override
    public void addTab(Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        ((ViewGroup) getChildAt(0)).getChildAt(position).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTabClickListener != null) {
                    onTabClickListener.onTabClick();
                }
            }
        });
    }

    public interface OnTabClickListener {
        void onTabClick();
    }
}

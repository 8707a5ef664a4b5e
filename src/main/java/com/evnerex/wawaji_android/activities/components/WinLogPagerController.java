/*
 * Hands the room's win log and toy link to the LimitPagerAdapter it was given, then binds the
 * pager and the tabs to that adapter.
 */
package com.evnerex.wawaji_android.activities.components;

import android.content.Context;

import com.evnerex.wawaji_android.activities.adapters.LimitPagerAdapter;
import com.evnerex.wawaji_android.views.CustomViewPager;
import com.evnerex.wawaji_android.views.MyTabLayout;

import org.json.JSONArray;

/**
 * The pager under the video: the room's win log and the toy's page, with their tabs.
 */
public class WinLogPagerController {
    private final CustomViewPager pager;
    private final MyTabLayout tabLayout;
    private final LimitPagerAdapter adapter;

    public WinLogPagerController(Context context, CustomViewPager pager, MyTabLayout tabLayout, LimitPagerAdapter adapter) {
        this.pager = pager;
        this.tabLayout = tabLayout;
        this.adapter = adapter;
    }

    public void setData(JSONArray winLog, String link) {
        // Data goes in before setAdapter, so the pager sees a count of two as soon as it is
        // attached. The tabs are linked last, once the pager has pages and titles.
        adapter.setData(winLog, link);
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);
    }
}

/*
 * Feeds a two-page ViewPager. The first page is a win log fragment built from the log's JSON text,
 * and the second is a browser fragment given the toy link under "url". Until setData runs the
 * count is zero, so the pager never asks getItem for the still-null fragments.
 */
package com.evnerex.wawaji_android.activities.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evnerex.wawaji_android.fragments.RoomCatchLogFragment;
import com.evnerex.wawaji_android.fragments.SimpleBrowserFragment;

import org.json.JSONArray;

/**
 * The time-limit room's two pages: the room's win log and the toy's page.
 */
public class LimitPagerAdapter extends FragmentPagerAdapter {
    private static final String[] TITLES = {"抓中记录", "娃娃详情"};
    private RoomCatchLogFragment winLogFragment;
    private SimpleBrowserFragment toyFragment;

    public LimitPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setData(JSONArray winLog, String link) {
        winLogFragment = RoomCatchLogFragment.newInstance(winLog.toString());
        Bundle bundle = new Bundle();
        bundle.putString("url", link);
        toyFragment = SimpleBrowserFragment.newInstance(bundle);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? winLogFragment : toyFragment;
    }

    @Override
    public int getCount() {
        // Once data exists the page count is TITLES.length. getPageTitle indexes the same array,
        // so TITLES has to stay in step with getItem's two cases.
        return winLogFragment == null ? 0 : TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}

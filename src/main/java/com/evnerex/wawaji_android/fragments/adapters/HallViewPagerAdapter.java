/*
 * Turns a JSON array of page descriptors into ViewPager pages. In each entry, "roomtype" selects
 * the fragment class, "listtype" is passed as a string to that fragment's newInstance, and "name"
 * becomes the tab title.
 */
package com.evnerex.wawaji_android.fragments.adapters;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evnerex.wawaji_android.fragments.RoomsListFragment;
import com.evnerex.wawaji_android.fragments.TrainsListFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HallViewPagerAdapter extends FragmentPagerAdapter {
    private JSONArray pageList;

    public HallViewPagerAdapter(FragmentManager fm, JSONArray pages) {
        super(fm);
        this.pageList = pages;
    }

    /**
     * notifyDataSetChanged refreshes the page count and titles. FragmentPagerAdapter reuses
     * fragments it has already created, so getItem does not rebuild existing positions.
     */
    public void setPages(JSONArray pages) {
        this.pageList = pages;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        try {
            JSONObject item = pageList.getJSONObject(position);
            int roomType = item.getInt("roomtype");
            int fragmentType = item.getInt("listtype");
            // A roomtype of 2 gives a TrainsListFragment and 1 gives a RoomsListFragment; for
            // example {"roomtype":1,"listtype":3} yields RoomsListFragment.newInstance("3"). Any
            // other roomtype, or a missing key, falls through to null.
            if (2 == roomType) {
                return TrainsListFragment.newInstance(fragmentType + "");
            } else if (1 == roomType){
                return RoomsListFragment.newInstance(fragmentType + "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getCount() {
        // A null array counts as zero pages.
        return pageList == null ? 0 : pageList.length();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        try {
            JSONObject item = pageList.getJSONObject(position);
            return item.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
            // When "name" is missing, the title falls back to the base FragmentPagerAdapter title.
            return super.getPageTitle(position);
        }
    }
}

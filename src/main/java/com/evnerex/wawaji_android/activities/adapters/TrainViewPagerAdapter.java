/*
 * Backs a two-page pager: page 0 is a TrainDetailFragment built from the url, the list JSON and
 * the single flag, and page 1 is a TrainCatchLogFragment built from the catch-log JSON. Each
 * fragment is created once and cached by position. Both JSON arrays are turned into strings only
 * when their page is first created, so later changes to the arrays do not reach a cached page.
 */
package com.evnerex.wawaji_android.activities.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evnerex.wawaji_android.fragments.BaseFragment;
import com.evnerex.wawaji_android.fragments.TrainCatchLogFragment;
import com.evnerex.wawaji_android.fragments.TrainDetailFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class TrainViewPagerAdapter extends FragmentPagerAdapter {
    private boolean single;
    private String url;
    private JSONArray listData;
    private JSONArray catchLogData;
    /**
     * Keyed by page position; getItem fills it lazily, and nothing in this class ever removes an
     * entry.
     */
    private Map<Integer, BaseFragment> fragmentCache = new HashMap<>();

    public TrainViewPagerAdapter(FragmentManager fm, JSONArray listData, String url, boolean isSingle, JSONArray catchLogData) {
        super(fm);
        this.listData = listData;
        this.url = url;
        this.single = isSingle;
        this.catchLogData = catchLogData;
    }

    @Override
    public Fragment getItem(int position) {
        // Both checks are needed because a position may map to null in the map.
        if (fragmentCache.containsKey(position) && fragmentCache.get(position) != null) {
            return fragmentCache.get(position);
        }

        if (position == 0) {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("list_data", listData.toString());
            bundle.putBoolean("isSingle", single);
            // The arguments travel in a Bundle, so the list is passed as its JSON string and not
            // as the JSONArray object.
            fragmentCache.put(position, TrainDetailFragment.newInstance(bundle));
            return fragmentCache.get(position);

        } else if (position == 1) {
            fragmentCache.put(position, TrainCatchLogFragment.newInstance(catchLogData.toString()));
            return fragmentCache.get(position);
        }
        // getCount returns 2, so the pager only asks for positions 0 and 1.
        return null;
    }

    @Override
    public int getCount() {
        return 2;
    }
}

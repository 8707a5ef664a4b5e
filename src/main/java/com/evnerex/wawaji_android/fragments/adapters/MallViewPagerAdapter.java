/*
 * Supplies the two mall pages of a ViewPager, with position 0 from MallCoinFragment and position 1
 * from MallDiamondFragment, and keeps them in a cache keyed by position. getItem creates pages
 * through getFragment. instantiateItem then writes the fragment the pager actually attached into
 * the cache. After that, getFragment returns the live page for that position.
 */
package com.evnerex.wawaji_android.fragments.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.evnerex.wawaji_android.fragments.BaseFragment;
import com.evnerex.wawaji_android.fragments.MallCoinFragment;
import com.evnerex.wawaji_android.fragments.MallDiamondFragment;

import java.util.HashMap;
import java.util.Map;

public class MallViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * An entry may be created by getFragment before the pager attaches it, and instantiateItem
     * then replaces it.
     */
    private Map<Integer, BaseFragment> fragments = new HashMap<>();

    public MallViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        return getFragment(i);
    }

    // A pager restored after its activity was recreated shows the fragments that it restored, not
    // ones from getItem, so those are the ones cached.
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    public BaseFragment getFragment(int position) {
        if (fragments.containsKey(position) && fragments.get(position) != null) {
            return fragments.get(position);
        }

        if (position == 0) {
            fragments.put(position, MallCoinFragment.newInstance());
            return fragments.get(position);
        }

        if (position == 1) {
            fragments.put(position, MallDiamondFragment.newInstance());
            return fragments.get(position);
        }

        // Any position other than 0 or 1 has no page and gives null.
        return null;
    }

    @Override
    public int getCount() {
        // Must match the positions getFragment can build.
        return 2;
    }
}

/*
 * Shows a store screen with two tabs whose pages come from MallViewPagerAdapter. onCreate reads an
 * optional "show_back" flag from the arguments, and onCreateView uses it to show or hide a back
 * arrow, then binds the ViewPager to the adapter and calls setupTabs. setupTabs adds two custom
 * tab views and links tabs and pager both ways, so a swipe selects the tab and a tab tap turns the
 * page, while updateTabColor recolors the tab text. refresh forwards to every page fragment and
 * does nothing until onCreateView has created the adapter.
 */
package com.evnerex.wawaji_android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.fragments.adapters.MallViewPagerAdapter;
import com.evnerex.wawaji_android.views.MyTabLayout;

public class MallFragment extends BaseFragment {

    private MyTabLayout tabLayout;
    private ViewPager viewPager;
    private MallViewPagerAdapter adapter;

    /**
     * Read only in onCreateView; stays false when no arguments or no "show_back" key are given.
     */
    private boolean showBack = false;// 是否带返回键

    /**
     * The bundle may be null, in which case the back arrow stays hidden.
     */
    public static MallFragment newInstance(Bundle args) {
        MallFragment fragment = new MallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so the flag is set before onCreateView decides on the back arrow.
        if (getArguments() != null)
            showBack = getArguments().getBoolean("show_back", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_payitem_list, container, false);

        TextView headerView = (TextView) view.findViewById(R.id.header);
        headerView.setText("商城");

        ImageView backArrowView = (ImageView) view.findViewById(R.id.back_arrow);
        // When shown, the arrow closes the whole hosting activity, not just this fragment.
        if (showBack) {
            backArrowView.setVisibility(View.VISIBLE);
            backArrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    // getActivity returns null once the fragment is detached, so a late click does
                    // nothing.
                    if (activity == null)
                        return;
                    activity.finish();
                }
            });
        } else {
            backArrowView.setVisibility(View.GONE);
        }

        // The layout also holds a list view, so both pager views are made visible here and the
        // list is hidden.
        tabLayout = (MyTabLayout) view.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // The layout is shared with the recharge list, which shows its own list in place of the pages.
        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        view.findViewById(R.id.list).setVisibility(View.GONE);

        // The child fragment manager makes the page fragments nested children of this fragment, so
        // they follow its lifecycle.
        adapter = new MallViewPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(adapter);

        // Needs tabLayout and viewPager assigned above, because it adds tabs and listeners to
        // them.
        setupTabs();

        return view;
    }

    private void setupTabs() {

        // 设置tab指示器
        View tabView = LayoutInflater.from(getContext())
                .inflate(R.layout.tab_view, null, false);
        TextView textView = (TextView) tabView.findViewById(R.id.text);
        textView.setText("娃娃币商店");
        // The first tab is added as selected, so its text starts in the accent color that
        // onTabSelected would give it.
        textView.setTextColor(getResources().getColor(R.color.colorAccent));
        MyTabLayout.Tab tab = tabLayout.newTab().setCustomView(tabView).setText("娃娃币商店");
        tabLayout.addTab(tab, true);

        tabView = LayoutInflater.from(getContext())
                .inflate(R.layout.tab_view, null, false);
        textView = (TextView) tabView.findViewById(R.id.text);
        textView.setText("钻石商店");
        // The second tab starts unselected, so it starts in the plain tab color.
        textView.setTextColor(getResources().getColor(R.color.colorTab));
        tab = tabLayout.newTab().setCustomView(tabView).setText("钻石商店");
        tabLayout.addTab(tab, false);

        // 用自定义的ViewPager监听器
        viewPager.addOnPageChangeListener(new MyTabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Tab taps set the pager page, and each selection change recolors the tab's text through
        // updateTabColor.
        tabLayout.addOnTabSelectedListener(new MyTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(MyTabLayout.Tab tab) {

                viewPager.setCurrentItem(tab.getPosition());

                View customView = tab.getCustomView();
                if (customView != null) {
                    updateTabColor(tab.getCustomView(), true);
                }
            }

            @Override
            public void onTabUnselected(MyTabLayout.Tab tab) {

                View customView = tab.getCustomView();
                if (customView != null) {
                    updateTabColor(tab.getCustomView(), false);
                }

            }

            @Override
            public void onTabReselected(MyTabLayout.Tab tab) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    updateTabColor(tab.getCustomView(), true);
                }
            }
        });

    }

    /**
     * Expects the custom view to contain a TextView with id text; selected tabs get colorAccent,
     * others colorTab.
     */
    private void updateTabColor(View tabCustomView, boolean isSelected) {
        TextView textView = (TextView) tabCustomView.findViewById(R.id.text);
        if (isSelected) {
            textView.setTextColor(getResources().getColor(R.color.colorAccent));
        } else {
            textView.setTextColor(getResources().getColor(R.color.colorTab));
        }
    }

    // 刷新
    @Override
    public void refresh() {
        // Before onCreateView runs there is no adapter and nothing to refresh.
        if (adapter == null)
            return;

        for (int i = 0; i < adapter.getCount(); ++i) {
            // Calls refresh on each page fragment the adapter returns, from index 0 to getCount()
            // - 1.
            adapter.getFragment(i).refresh();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

}

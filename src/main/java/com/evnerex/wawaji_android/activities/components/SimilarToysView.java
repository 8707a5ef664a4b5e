/*
 * Pairs a ViewPager of two horizontal room lists with a tab bar. The constructor builds both
 * SimilarAdapters empty, wires their taps to the listener and gives the pager an inline adapter
 * that inflates recycler_view pages on demand. loadToys later fills both lists from one rooms/more
 * reply and rewrites the tab titles with the counts. TITLES, LISTS and COUNTS are read by the same
 * index, so position 0 takes same_rooms and same_count and position 1 takes free_rooms and
 * free_count.
 */
package com.evnerex.wawaji_android.activities.components;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.fragments.adapters.SimilarAdapter;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.views.MyTabLayout;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two tabs of other rooms from rooms/more: 0 the rooms of the same toy, 1 the free rooms, each
 * titled with its count. Tapping a room gives its toyid and time_limit_enable.
 */
public class SimilarToysView {
    private static final String[] TITLES = {"同款房间", "空闲房间"};
    private static final String[] LISTS = {"same_rooms", "free_rooms"};
    private static final String[] COUNTS = {"same_count", "free_count"};
    private final MyTabLayout tabLayout;
    private final ViewPager viewPager;
    /**
     * The adapters outlive the pages: a page the pager destroys and rebuilds binds the same
     * adapter again, so loaded data survives paging.
     */
    private final SimilarAdapter[] adapters = new SimilarAdapter[2];
    private SimilarToysListener listener;

    public interface SimilarToysListener {
        void onToySelected(String toyId, String timeLimitEnable);
    }

    public SimilarToysView(final Context context, MyTabLayout tabLayout, ViewPager viewPager) {
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        for (int i = 0; i < adapters.length; i++) {
            adapters[i] = new SimilarAdapter(new JSONArray(), com.bumptech.glide.Glide.with(context));
            adapters[i].setOnEventListener(new SimilarAdapter.OnEventListener() {
                @Override
                public void onItemClick(JSONObject item) {
                    try {
                        if (listener != null) {
                            // A room missing either key is only logged and selects nothing.
                            // time_limit_enable is passed on as text, unparsed.
                            listener.onToySelected(item.getString("toyid"), item.getString("time_limit_enable"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return adapters.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so identity matches a
                // page to its key.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page is inflated unattached because instantiateItem has to add it to the
                // container itself, and destroyItem removes that same view.
                View page = LayoutInflater.from(context).inflate(R.layout.recycler_view, container, false);
                RecyclerView recycler = page.findViewById(R.id.recycler);
                recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                recycler.setAdapter(adapters[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }

    public void loadToys(String toyId) {
        RequestParams params = new RequestParams();
        params.put("toyid", toyId);
        ApiClient.post("rooms/more", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject data = response.getJSONObject("data");
                    for (int i = 0; i < adapters.length; i++) {
                        // The loop stops at the first missing key and leaves that list or title,
                        // and every later tab, as they were.
                        adapters[i].setItems(data.getJSONArray(LISTS[i]));
                        // Tabs are fetched by index, so they must already exist. For example, a
                        // same_count of "3" titles tab 0 "同款房间(3)".
                        tabLayout.getTabAt(i).setText(TITLES[i] + "(" + data.getString(COUNTS[i]) + ")");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Takes the same indices as the lists: 0 for the same toy's rooms, 1 for free rooms.
     */
    public void setCurrentTab(int tab) {
        viewPager.setCurrentItem(tab);
    }

    public void setOnEventListener(SimilarToysListener listener) {
        this.listener = listener;
    }
}

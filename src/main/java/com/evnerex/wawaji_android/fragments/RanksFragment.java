/*
 * Shows a three-tab ranking screen. Each tab click loads a child fragment for a rank type,
 * restyles the tabs and toggles two divider indicators. showRankType keeps one child per type in
 * fragmentCache: a RanksLikeFragment for type "4" and a RanksListFragment for any other type.
 * FragmentSwitcher then swaps the previously shown child for the new one in ranks_list_container.
 * Type "2" is shown when the view is first created.
 */
package com.evnerex.wawaji_android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.utils.FragmentSwitcher;
import com.evnerex.wawaji_android.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class RanksFragment extends BaseFragment {

    private RanksCallback listener;

    private TextView rank1Tab;
    private TextView rank2Tab;
    private TextView rank3Tab;

    private View line1Indicator;
    private View line2Indicator;

    private FrameLayout listContainer;

    /**
     * Maps a rank type string to its child fragment. Entries live as long as this RanksFragment,
     * so returning to a tab reuses the same instance.
     */
    private Map<String, BaseFragment> fragmentCache = new HashMap<>();
    /**
     * The child shown last; it is null until the first showRankType call and is passed as the
     * outgoing fragment on the next switch.
     */
    private BaseFragment currentFragment;

    /**
     * Taken from the host activity in onCreateView, so the children are managed by the activity's
     * support FragmentManager.
     */
    public FragmentManager fragmentManager;

    public static RanksFragment newInstance() {
        RanksFragment fragment = new RanksFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ranks, container, false);

        rank1Tab = (TextView)rootView.findViewById(R.id.rank1);
        rank2Tab = (TextView)rootView.findViewById(R.id.rank2);
        rank3Tab = (TextView)rootView.findViewById(R.id.rank3);
        line1Indicator = rootView.findViewById(R.id.line1);
        line2Indicator = rootView.findViewById(R.id.line2);

        listContainer = (FrameLayout)rootView.findViewById(R.id.ranks_list_container);

        //动态添加fragment
        fragmentManager = getActivity().getSupportFragmentManager();

        // Tabs map to types as rank1Tab to "4", rank2Tab to "2" and rank3Tab to "3".
        // line1Indicator is visible only while rank3Tab is selected and line2Indicator only while
        // rank1Tab is, so both are hidden for the middle tab.
        rank1Tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRankType("4");
                highlightTab(rank1Tab, rank2Tab, rank3Tab);
                line1Indicator.setVisibility(View.INVISIBLE);
                line2Indicator.setVisibility(View.VISIBLE);
            }
        });
        rank2Tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRankType("2");
                highlightTab(rank2Tab, rank1Tab, rank3Tab);
                line1Indicator.setVisibility(View.INVISIBLE);
                line2Indicator.setVisibility(View.INVISIBLE);
            }
        });
        rank3Tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRankType("3");
                highlightTab(rank3Tab, rank2Tab, rank1Tab);
                line1Indicator.setVisibility(View.VISIBLE);
                line2Indicator.setVisibility(View.INVISIBLE);
            }
        });

        // The initial content is type "2". highlightTab is not called here, so the tab colours at
        // start are whatever the layout sets.
        showRankType("2");

        return rootView;
    }

    /**
     * Paints the selected tab white on nav_select and both siblings opaque grey (red, green and
     * blue each 0x33) on nav_unselect. The order of the two siblings does not matter.
     */
    private void highlightTab(TextView selectedTab, TextView sib1, TextView sib2) {
        selectedTab.setTextColor(Color.WHITE);
        selectedTab.setBackgroundResource(R.drawable.nav_select);

        sib1.setTextColor(Color.argb(0xff, 0x33, 0x33, 0x33));
        sib1.setBackgroundResource(R.drawable.nav_unselect);

        sib2.setTextColor(Color.argb(0xff, 0x33, 0x33, 0x33));
        sib2.setBackgroundResource(R.drawable.nav_unselect);
    }

    private void showRankType(String type) {

        // The local variable shadows the field, so this.currentFragment still holds the outgoing
        // fragment when switchFragment is called, and the field is updated only afterwards.
        BaseFragment currentFragment;
        // A key mapped to null counts as missing and is replaced. For example, the first tap on
        // rank1Tab finds no "4" entry, so a new RanksLikeFragment is stored under "4"; the next
        // tap reuses it.
        if(!fragmentCache.containsKey(type) || fragmentCache.get(type) == null) {
            LogUtils.logError(RanksFragment.class.getSimpleName(), type);
            if("4".equals(type)) {
                currentFragment = RanksLikeFragment.newInstance(type);
                fragmentCache.put(type, currentFragment);
            } else {
                currentFragment = RanksListFragment.newInstance(type);
                fragmentCache.put(type, currentFragment);
            }
        } else {
            currentFragment = fragmentCache.get(type);
        }

        FragmentSwitcher.switchFragment(fragmentManager, this.currentFragment,
                currentFragment, R.id.ranks_list_container);
        this.currentFragment = currentFragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface RanksCallback {
    }
}

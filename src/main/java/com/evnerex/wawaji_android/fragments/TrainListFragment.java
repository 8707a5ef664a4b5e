/*
 * Builds a VTListFragment for a given rooms type. Each override only calls the superclass, so
 * loading, tap handling and scroll buttons all behave as in VTListFragment.
 */
package com.evnerex.wawaji_android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TrainListFragment extends VTListFragment {


    public TrainListFragment() {
        // Required empty public constructor
    }

    /**
     * VTListFragment.onCreate reads "rooms_type" and sends it as the type of each list request.
     */
    public static TrainListFragment newInstance(String roomsType) {
        Bundle args = new Bundle();
        args.putString("rooms_type", roomsType);
        TrainListFragment fragment = new TrainListFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    protected void setupAdapter() {
        super.setupAdapter();
    }

    @Override
    protected void loadData(int refresh) {
        super.loadData(refresh);
    }
}

/*
 * Shows a list of already parsed BagListInfo entries, each row with the toy's name and thumbnail.
 * The list is set only in the constructor and is never replaced here.
 */
package com.evnerex.wawaji_android.activities;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.data.BagListInfo;

import java.util.ArrayList;

public class PackageRecyclerViewAdapter extends RecyclerView.Adapter<PackageRecyclerViewAdapter.PackageViewHolder> {

    private Context context;
    /**
     * Must be non-null and have no null entries, since binding calls getters on each element
     * directly.
     */
    private ArrayList<BagListInfo> infos;

    public PackageRecyclerViewAdapter(Context context,ArrayList<BagListInfo> infos) {
        this.infos = infos;
        this.context = context;
    }

    static class PackageViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public ImageView thumbnail;
        public TextView name;
        public TextView count;

        public BagListInfo info;

        public PackageViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            thumbnail = (ImageView) rootView.findViewById(R.id.thumbnail);
            name = (TextView) rootView.findViewById(R.id.name);
            count = (TextView) rootView.findViewById(R.id.num);
        }
    }

    @Override
    public void onBindViewHolder(PackageViewHolder holder, int position) {
        holder.info = infos.get(position);
        holder.name.setText(holder.info.getName());
        // The stored thumbnail path is joined to a fixed base address before loading.
        Glide.with(context)
                .load("http://h5.example/" + holder.info.getThumbnail())
                .into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return infos.size();
    }

    @Override
    public PackageRecyclerViewAdapter.PackageViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_package_list, parent, false);
        return new PackageRecyclerViewAdapter.PackageViewHolder(itemView);
    }
}

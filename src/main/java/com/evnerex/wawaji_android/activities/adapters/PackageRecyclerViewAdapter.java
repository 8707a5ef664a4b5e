/*
 * Lists bag entries from an ArrayList of BagListInfo, one row each and with no footer row. The
 * RecyclerView callbacks hand off to the public createItemHolder and bindItem, so every holder is
 * a PackageItemViewHolder. Each row shows the bag's name and a thumbnail loaded through the
 * supplied Glide RequestManager from a fixed server prefix plus the bag's thumbnail path.
 */
package com.evnerex.wawaji_android.activities.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.data.BagListInfo;

import java.util.ArrayList;

public class PackageRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * No setter replaces this list, so changes are seen only through the list object that was
     * passed in.
     */
    private ArrayList<BagListInfo> bags;
    private final RequestManager imageLoader;

    public PackageRecyclerViewAdapter(RequestManager imageLoader, ArrayList<BagListInfo> bags) {
        this.bags = bags;
        this.imageLoader = imageLoader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast matches because createItemHolder builds only PackageItemViewHolder, whatever
        // viewType is.
        bindItem((PackageRecyclerViewAdapter.PackageItemViewHolder) holder, position);
    }

    public PackageItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_package_list, parent, false);
        return new PackageRecyclerViewAdapter.PackageItemViewHolder(view);
    }

    public void bindItem(final PackageItemViewHolder holder, int position) {

        holder.bag = bags.get(position);

        holder.nameView.setText(holder.bag.getName());

        // getThumbnail() is a path joined to a fixed host prefix by plain string concatenation.
        imageLoader.load("http://h5.app-server.example/" + holder.bag.getThumbnail())
                .into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        // The count is exactly the list size; there is no extra status row here.
        return bags.size();
    }

    static class PackageItemViewHolder extends RecyclerView.ViewHolder {
        public BagListInfo bag;
        public ImageView thumbnail;
        public TextView nameView;
        public TextView numView;

        public final View itemView;

        public PackageItemViewHolder(View view) {
            super(view);
            itemView = view;
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            nameView = (TextView) view.findViewById(R.id.name);
            numView = (TextView) view.findViewById(R.id.num);
        }
    }
}

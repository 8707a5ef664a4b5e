/*
 * Shows a strip of circle-cropped player avatars followed by one trailing cell that displays the
 * avatar count. Avatars are kept as a list of image URLs with no duplicates, and each add, remove
 * or clear that changes it redraws the whole strip. Positions below the list size map to avatar
 * cells, and the position equal to the size maps to the count cell, so the count cell appears even
 * when the list is empty.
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
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;

import java.util.ArrayList;

public class GameAvatarRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<String> avatars;
    private Context context;

    public GameAvatarRecyclerViewAdapter(Context context) {
        this.context = context;
        this.avatars = new ArrayList<>();
    }

    /**
     * A URL already present is ignored, so it is stored once and no redraw happens.
     */
    public void addAvatar(String url) {
        if (!avatars.contains(url)) {
            avatars.add(url);
            notifyDataSetChanged();
        }
    }

    public void clearAvatars() {
        avatars.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes the single stored copy; an absent URL causes no redraw.
     */
    public void removeAvatar(String url) {
        if (avatars.contains(url)) {
            avatars.remove(url);
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // View type 1 is an avatar cell; any other type gets the trailing count layout.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_item_avatar, parent, false);
            viewHolder = new GameAvatarViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_item_avatar_end, parent, false);
            viewHolder = new GameAvatarCountViewHolder(itemView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Avatar indexes are valid here because only positions below avatars.size() get view type
        // 1. With three avatars, positions 0 to 2 load images and position 3 shows "3" with its
        // suffix.
        if (holder instanceof GameAvatarCountViewHolder) {
            ((GameAvatarCountViewHolder) holder).countText.setText(avatars.size()+"人");
        } else if (holder instanceof GameAvatarViewHolder) {
            Glide.with(context)
                    .load(avatars.get(position))
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(((GameAvatarViewHolder) holder).avatarImage);
        }

    }

    @Override
    public int getItemCount() {
        // One extra position for the count cell.
        return avatars.size()+1;
    }

    // the last position shows the avatar count, all others an avatar
    @Override
    public int getItemViewType(int position) {
        return position == avatars.size() ? 0 : 1;
    }

    static class GameAvatarViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarImage;

        public GameAvatarViewHolder(View itemView) {
            super(itemView);
            avatarImage = (ImageView) itemView.findViewById(R.id.avatar);
        }
    }

    static class GameAvatarCountViewHolder extends RecyclerView.ViewHolder {
        public TextView countText;

        public GameAvatarCountViewHolder(View view) {
            super(view);
            // The count text is read from the end layout's view that carries the avatar id.
            countText = (TextView) view.findViewById(R.id.avatar);
        }
    }

}

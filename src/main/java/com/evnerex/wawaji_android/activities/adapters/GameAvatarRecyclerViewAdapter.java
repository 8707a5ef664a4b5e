/*
 * Shows a horizontal strip of participant avatars, loaded as circle-cropped images, followed by a
 * final cell with the count text "N人". Avatars are held as a list of distinct URLs in insertion
 * order. Adding, removing or clearing redraws the whole list. View type 1 is an avatar and type 0
 * is the trailing count cell.
 */
package com.evnerex.wawaji_android.activities.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;

import java.util.ArrayList;

public class GameAvatarRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<String> avatarUrls;
    private final RequestManager glideRequests;

    public GameAvatarRecyclerViewAdapter(RequestManager glideRequests) {
        this.glideRequests = glideRequests;
        this.avatarUrls = new ArrayList<>();
    }

    /**
     * Duplicate URLs are ignored, so each URL appears at most once and the count reflects distinct
     * URLs.
     */
    public void addAvatar(String url) {
        if (avatarUrls.contains(url)) {
            return;
        } else {
            avatarUrls.add(url);
            notifyDataSetChanged();
        }
    }

    public void clearAvatars() {
        avatarUrls.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes the URL's single occurrence and redraws only if it was present.
     */
    public void removeAvatar(String url) {
        if (avatarUrls.contains(url)) {
            avatarUrls.remove(url);
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_avatar, parent, false);
            return new AvatarViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_avatar_end, parent, false);
            return new CountViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CountViewHolder) {
            ((CountViewHolder) holder).countText.setText(avatarUrls.size() + "人");
        } else if (holder instanceof AvatarViewHolder) {
            // Only positions below avatarUrls.size() are avatar cells, so get(position) stays in
            // range.
            glideRequests.load(avatarUrls.get(position)).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(((AvatarViewHolder) holder).avatarImage);
        }
    }

    @Override
    public int getItemCount() {
        // Always at least 1, because the count cell is shown even with no avatars.
        return avatarUrls.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 avatars, positions 0 to 2 return 1 (avatar) and position 3 returns 0 (count).
        // With none, position 0 is the count cell.
        if (position == avatarUrls.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    static class AvatarViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarImage;

        public AvatarViewHolder(View view) {
            super(view);
            avatarImage = (ImageView) view.findViewById(R.id.avatar);
        }
    }

    static class CountViewHolder extends RecyclerView.ViewHolder {
        public TextView countText;

        public CountViewHolder(View view) {
            super(view);
            // The end layout's text view is looked up under the id avatar.
            countText = (TextView) view.findViewById(R.id.avatar);
        }
    }
}

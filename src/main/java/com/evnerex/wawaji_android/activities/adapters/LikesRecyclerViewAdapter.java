/*
 * Shows a paged list of like records from a JSONArray, followed by one extra footer row for a
 * status message. Callers replace the data with setLikes, add pages with appendLikes and update
 * the footer with setFooterState, and each of these refreshes the RecyclerView. getItemCount
 * reports one more than the array length, so the last position is the footer: getItemViewType
 * gives it type 1, and onBindViewHolder fills it from the footerVisible and footerText fields.
 * Item rows read the nested "from" object for the avatar and name, and the avatar is loaded
 * through the supplied Glide RequestManager and cropped to a circle.
 */
package com.evnerex.wawaji_android.activities.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.utils.CircleTransform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor stores the caller's array reference as is, and appendLikes puts new records
     * into this same array object.
     */
    private JSONArray likes;
    private final RequestManager imageLoader;

    /**
     * The footer starts hidden; it is shown only after a setFooterState(true, ...) call.
     */
    private boolean footerVisible = false;
    private String footerText = "加载中...";

    public LikesRecyclerViewAdapter(RequestManager imageLoader, JSONArray likes) {
        this.likes = likes;
        this.imageLoader = imageLoader;
    }

    public void setLikes(JSONArray likes) {
        this.likes = likes;
        notifyDataSetChanged();
    }

    /**
     * Records are put one at a time and then the whole list is refreshed once. If an entry is not
     * a JSONObject, the exception ends the loop: records already put stay in the list, and
     * notifyDataSetChanged is not called.
     */
    public void appendLikes(JSONArray records) {
        try {
            for (int i = 0; i < records.length(); i++) {
                JSONObject item = records.getJSONObject(i);
                likes.put(item);
            }
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFooterState(boolean visible, String text) {
        footerVisible = visible;
        footerText = text;
        // Only the footer row is rebound. For example, with 10 likes the count is 11 and position
        // 10 is redrawn.
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 3 likes give a count of 4, so position 3 is the footer (type 1) and positions 0
        // to 2 are items (type 0).
        if (position == getItemCount() - 1)
            return 1;
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_view, parent, false);
            return new LikesRecyclerViewAdapter.LikesFooterViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_item_likes, parent, false);
            return new LikesRecyclerViewAdapter.LikesItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Chooses the bind by holder class. That class comes from the view type that
        // onCreateViewHolder received.
        if (holder instanceof LikesRecyclerViewAdapter.LikesItemViewHolder) {
            try {
                LikesRecyclerViewAdapter.LikesItemViewHolder itemHolder = (LikesRecyclerViewAdapter.LikesItemViewHolder) holder;
                // An item's position is its array index, because the footer sits after all
                // records.
                itemHolder.item = likes.getJSONObject(position);

                String avatarUrl = itemHolder.item.getJSONObject("from").getString("avatar");

                imageLoader.load(avatarUrl)
                    .apply(RequestOptions.bitmapTransform(new CircleTransform()))
                    .into(itemHolder.avatar);

                String name = itemHolder.item.getJSONObject("from").getString("name");
                itemHolder.nameView.setText(name);
                String time = itemHolder.item.getString("time");
                itemHolder.timeView.setText(time);

            } catch (JSONException ex) {
                // A missing key ends the bind at that field. Fields set before it show the new
                // record; later fields keep the text the recycled holder showed last.
                ex.printStackTrace();
            }
        } else if (holder instanceof LikesRecyclerViewAdapter.LikesFooterViewHolder) {
            LikesRecyclerViewAdapter.LikesFooterViewHolder footerHolder = (LikesRecyclerViewAdapter.LikesFooterViewHolder) holder;
            footerHolder.footerText.setText(footerText);
            // GONE collapses the footer so that it takes no space while hidden.
            footerHolder.rootView.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The +1 adds the footer row. A null array gives zero rows, with no footer either.
        return likes == null ? 0 : likes.length() + 1;
    }

    static class LikesItemViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView nameView;
        TextView timeView;
        /**
         * Set on every bind to the record currently shown in this row.
         */
        public JSONObject item;
        public final View itemView;

        public LikesItemViewHolder(View view) {
            super(view);
            itemView = view;
            avatar = (ImageView) view.findViewById(R.id.avatar);
            nameView = (TextView) view.findViewById(R.id.name);
            timeView = (TextView) view.findViewById(R.id.time);
        }
    }

    static class LikesFooterViewHolder extends RecyclerView.ViewHolder {
        public TextView footerText;
        public final View rootView;

        public LikesFooterViewHolder(View view) {
            super(view);
            rootView = view;
            footerText = (TextView) view.findViewById(R.id.footer);
        }
    }
}

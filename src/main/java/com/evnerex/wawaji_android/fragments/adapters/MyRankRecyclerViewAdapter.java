/*
 * Shows the catch-count ranking from a JSON array in the order given, with the row position as the
 * displayed rank. The first three rows get a badge and their own name colour, and each row shows
 * an avatar, a name and its "win_count" with a suffix. setItems swaps the array and redraws the
 * whole list. A tap anywhere on a row passes that row's JSON entry to the optional
 * RankListItemListener.
 */
package com.evnerex.wawaji_android.fragments.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.BaseApplication;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.fragments.RanksListFragment;
import com.evnerex.wawaji_android.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} showing the catch count ranking.
 */
public class MyRankRecyclerViewAdapter extends RecyclerView.Adapter<MyRankRecyclerViewAdapter.ViewHolder> {

    private final RanksListFragment.RankListItemListener listener;
    /**
     * Read by position in onBindViewHolder. getItemCount calls length() on it without a null
     * check, so it has to hold an array before layout.
     */
    private JSONArray items;
    private final RequestManager imageLoader;

    public MyRankRecyclerViewAdapter(RequestManager imageLoader,
            JSONArray items, RanksListFragment.RankListItemListener listener) {
        this.items = items;
        this.listener = listener;
        this.imageLoader = imageLoader;
    }

    /**
     * Logs the new array's JSON after notifying, so a null argument throws at items.toString().
     */
    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();

        LogUtils.logError(MyRankRecyclerViewAdapter.class.getSimpleName(), items.toString());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_rank, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            holder.item = items.getJSONObject(position);
            // Example: position 1 shows rank "2", loads the mipmap "ranks_list_badge_2" and uses
            // the second top-rank colour; position 3 hides the badge and uses the shared colour.
            if (position < 3) {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setImageResource(
                        BaseApplication.getInstance().getResources().getIdentifier(
                                "ranks_list_badge_" + (position + 1),
                                "mipmap", BaseApplication.getInstance().getPackageName())
                );

                if (position == 0) {
                    holder.name.setTextColor(Color.argb(0xff, 0xff, 0x37, 0x38));
                } else if (position == 1) {
                    holder.name.setTextColor(Color.argb(0xff, 0x38, 0x7a, 0xff));
                } else {
                    holder.name.setTextColor(Color.argb(0xff, 0x3a, 0x4f, 0x4e));
                }
            } else {
                // Visibility and colour are set on every bind because a recycled row keeps its
                // last entry's values; INVISIBLE keeps the badge's layout space.
                holder.badge.setVisibility(View.INVISIBLE);
                holder.name.setTextColor(Color.argb(0xff, 0x33, 0x33, 0x33));
            }
            holder.nth.setText((position + 1) + "");
            // Circle-cropped avatar, with the default avatar mipmap shown while loading and on
            // error.
            imageLoader.load(holder.item.getString("avatar")).apply(
                    RequestOptions
                            .bitmapTransform(new CircleCrop())
                            .placeholder(R.mipmap.hall_header_avatar_default)
                            .error(R.mipmap.hall_header_avatar_default)
                    )
                    .into(holder.avatar);
            holder.name.setText(holder.item.getString("name"));
            // A missing "win_count" throws here, after the name and avatar have already been
            // updated.
            holder.winCount.setText(holder.item.getString("win_count") + "个");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Attached outside the try, so the row stays clickable even when binding fails partway;
        // the listener reads holder.item at tap time.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onItemClick(holder.item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Caches the row's views, looked up once per inflated row, and holds the entry last bound.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView nth;
        public final ImageView badge;
        public final ImageView avatar;
        public final TextView name;
        public final TextView winCount;
        public final View root;
        public JSONObject item;

        public ViewHolder(View view) {
            super(view);

            this.root = view;
            this.nth = (TextView) view.findViewById(R.id.ranks_nth);
            this.badge = (ImageView) view.findViewById(R.id.ranks_nth_badge);
            this.avatar = (ImageView) view.findViewById(R.id.rank_list_avatar);
            this.name = (TextView) view.findViewById(R.id.rank_user_name);
            this.winCount = (TextView) view.findViewById(R.id.rank_count);
        }

        /**
         * Keeps the default ViewHolder description.
         */
        @Override
        public String toString() {
            return super.toString();
        }
    }
}

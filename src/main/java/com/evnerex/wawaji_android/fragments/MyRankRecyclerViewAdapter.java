/*
 * Shows a leaderboard from a JSONArray in which each entry has avatar, name, total_win_count and
 * win_count. The row position sets the displayed rank number and, for the first three, a badge and
 * a name color. updateRanks swaps in a new array, redraws all rows and logs the array.
 * getItemCount reads the array length directly, so the array passed in must not be null.
 */
package com.evnerex.wawaji_android.fragments;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.BaseApplication;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRankRecyclerViewAdapter
        extends RecyclerView.Adapter<MyRankRecyclerViewAdapter.ViewHolder> {

    private JSONArray ranks;
    private final RanksListFragment.RankListItemListener listener;

    public MyRankRecyclerViewAdapter(JSONArray items, RanksListFragment.RankListItemListener listener) {
        this.ranks = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_rank, parent, false);
        return new ViewHolder(view);
    }

    public void updateRanks(JSONArray ranks) {
        this.ranks = ranks;
        notifyDataSetChanged();
        // Writes the whole new array to the log each time the list is replaced.
        Log.e(MyRankRecyclerViewAdapter.class.getSimpleName(), ranks.toString());
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        try {
            holder.rankItem = this.ranks.getJSONObject(position);
            // the first three places get a badge and a highlight color
            if (position < 3) {
                holder.nthBadge.setVisibility(View.VISIBLE);
                int resId = BaseApplication.getInstance().getResources()
                        .getIdentifier("ranks_list_badge_" + (position + 1), "mipmap",
                                BaseApplication.getInstance().getPackageName());
                holder.nthBadge.setImageResource(resId);
                // First place gets a red name, second a blue one, and third a dark grey-green one.
                if (position == 0) {
                    holder.userName.setTextColor(Color.argb(255, 255, 55, 56));
                } else if (position == 1) {
                    holder.userName.setTextColor(Color.argb(255, 56, 122, 255));
                } else {
                    holder.userName.setTextColor(Color.argb(255, 58, 79, 78));
                }
            } else {
                // Both the badge and the color are reset here, because a recycled row from the top
                // three would otherwise keep them. INVISIBLE keeps the badge's space so the rows
                // stay aligned.
                holder.nthBadge.setVisibility(View.INVISIBLE);
                holder.userName.setTextColor(Color.argb(255, 51, 51, 51));
            }
            // Ranks start at 1, so position 0 shows "1".
            holder.nthText.setText("" + (position + 1));
            // Loads through the static MainActivity.instance, which must be set. The default
            // avatar shows while loading and when loading fails.
            Glide.with(MainActivity.instance)
                    .load(holder.rankItem.getString("avatar"))
                    .apply(RequestOptions.bitmapTransform(new CircleCrop())
                            .placeholder(R.mipmap.hall_header_avatar_default)
                            .error(R.mipmap.hall_header_avatar_default))
                    .into(holder.avatar);
            holder.userName.setText(holder.rankItem.getString("name"));
            holder.totalText.setText("累计抓取: " + holder.rankItem.getString("total_win_count") + "个");
            holder.countText.setText(holder.rankItem.getString("win_count") + "个");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    // Passes the entry bound to this holder when the click happens; it may be null
                    // if the lookup above threw.
                    listener.onItemClick(holder.rankItem);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return this.ranks.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final TextView nthText;
        public final ImageView nthBadge;
        public final ImageView avatar;
        public final TextView userName;
        public final TextView totalText;
        public final TextView countText;
        public JSONObject rankItem;

        public ViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.nthText = view.findViewById(R.id.ranks_nth);
            this.nthBadge = view.findViewById(R.id.ranks_nth_badge);
            this.avatar = view.findViewById(R.id.rank_list_avatar);
            this.userName = view.findViewById(R.id.rank_user_name);
            this.totalText = view.findViewById(R.id.rank_total);
            this.countText = view.findViewById(R.id.rank_count);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}

/*
 * Shows a ranking list from a JSON array. Each row has a position number, an avatar, a name, a win
 * count with a unit suffix and an optional corner icon. The first three rows get a numbered badge
 * image and the accent name color, and later rows hide the badge. Tapping a row passes its record
 * to LimitRankEventListener when one is set.
 */
package com.evnerex.wawaji_android.fragments.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.BaseApplication;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.fragments.adapters.ViewHolder.RankViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LimitRankAdapter extends RecyclerView.Adapter {
    private JSONArray dataArray;
    private LimitRankEventListener listener;
    private RequestManager glide;

    public LimitRankAdapter(JSONArray dataArray, RequestManager glide) {
        this.dataArray = dataArray;
        this.glide = glide;
    }

    public void setData(JSONArray dataArray) {
        this.dataArray = dataArray;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        final View view = inflater.inflate(R.layout.recycler_limit_rank, viewGroup, false);

        return new RankViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        RankViewHolder holder = (RankViewHolder) viewHolder;

        try {
            holder.item = dataArray.getJSONObject(i);

            // The rank is the list index, so the array must already be in rank order. For example,
            // i = 0 looks up the mipmap named ranks_list_badge_1, and i = 2 looks up
            // ranks_list_badge_3.
            if (i < 3) {
                holder.ranksNthBadge.setVisibility(View.VISIBLE);
                int resId = BaseApplication.getInstance().getResources().
                        getIdentifier("ranks_list_badge_" + (i + 1),
                                "mipmap", BaseApplication.getInstance().getPackageName());
                holder.ranksNthBadge.setImageResource(resId);
                holder.userName.setTextColor(holder.userName.getContext().getResources().getColor(R.color.colorAccent));
            } else {
                // Both branches set the name color because a recycled holder may still carry the
                // accent color from a top-three row. INVISIBLE, unlike GONE, keeps the badge's
                // space in the layout.
                holder.ranksNthBadge.setVisibility(View.INVISIBLE);
                holder.userName.setTextColor(holder.userName.getContext().getResources().getColor(R.color.main_text));
            }

            // Shows the rank counting from one, so index 0 shows 1.
            holder.ranksNth.setText((i + 1) + "");
            // Cropped to a circle. The default avatar is shown while the image loads and if it
            // fails to load.
            glide.load(holder.item.getJSONObject("user").getString("avatar"))
                    .apply(RequestOptions.bitmapTransform(new CircleCrop())
                            .placeholder(R.mipmap.hall_header_avatar_default)
                            .error(R.mipmap.hall_header_avatar_default))
                    .into(holder.avatar);
            holder.userName.setText(holder.item.getJSONObject("user").getString("name"));
            // The count is shown as text with 个 appended, so "12" shows 12个.
            holder.rankCount.setText(holder.item.getString("origin_win_count") + "个");

            // cornersign must be present. An empty string hides the icon slot along with whatever
            // a recycled holder last showed there.
            String cornerSign = holder.item.getJSONObject("user").getString("cornersign");

            if (!TextUtils.isEmpty(cornerSign)) {
                glide.load(cornerSign).into(holder.vipIcon);
                holder.vipIcon.setVisibility(View.VISIBLE);
            } else {
                holder.vipIcon.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set outside the try, so it is attached even when a key lookup throws. holder.item is
        // then the record assigned above, or the previous one if getJSONObject itself failed.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(holder.item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null array shows no rows.
        return dataArray == null ? 0 : dataArray.length();
    }

    /**
     * Replaces any earlier listener. Passing null stops the callbacks.
     */
    public void setOnEventListener(LimitRankEventListener listener) {
        this.listener = listener;
    }

    public interface LimitRankEventListener {
        void onItemClick(JSONObject item);
    }
}

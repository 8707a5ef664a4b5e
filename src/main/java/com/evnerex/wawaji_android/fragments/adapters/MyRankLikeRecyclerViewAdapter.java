/*
 * Shows a like ranking from a JSON array in the order given. The row position gives the displayed
 * rank, and the first three rows get a badge image and their own name colours. Each row shows an
 * avatar, a name, a like state and a like count. Taps on the like icon or count go to the
 * LikeClickListener, taps elsewhere on the row go to the RankLikeItemListener, and both receive
 * the row's JSON entry. updateLike edits the matching entry in place, so the list shows a like
 * change without a new array.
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
import com.evnerex.wawaji_android.fragments.RanksLikeFragment;
import com.evnerex.wawaji_android.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} showing the like ranking, with a like button per entry.
 */
public class MyRankLikeRecyclerViewAdapter extends RecyclerView.Adapter<MyRankLikeRecyclerViewAdapter.ViewHolder> {

    /**
     * Receives taps on the row as a whole.
     */
    private final RanksLikeFragment.RankLikeItemListener listener;
    private JSONArray items;
    private final RequestManager imageLoader;
    /**
     * Receives taps on both the like icon and the like count.
     */
    private RanksLikeFragment.LikeClickListener likeListener;

    public MyRankLikeRecyclerViewAdapter(RequestManager imageLoader,
            JSONArray items, RanksLikeFragment.RankLikeItemListener listener,
            RanksLikeFragment.LikeClickListener likeListener) {
        this.items = items;
        this.listener = listener;
        this.imageLoader = imageLoader;
        this.likeListener = likeListener;
    }

    /**
     * Replaces the array, redraws every row, then logs its JSON under the
     * MyRankRecyclerViewAdapter tag. A null argument throws at toString after the notify.
     */
    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();

        LogUtils.logError(MyRankRecyclerViewAdapter.class.getSimpleName(), items.toString());
    }

    /**
     * Finds the first entry whose "uid" equals uid, sets "like" to 1 or 0, and moves "like_count"
     * by one, storing it back as a string. Example: a match with like_count "4" and like true ends
     * with like 1 and like_count "5". Only the first match changes, and nothing is notified when
     * no entry matches.
     */
    public void updateLike(String uid, boolean like) {
        try {
            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.getJSONObject(i);
                if (uid.equals(item.getString("uid"))) {
                    item.put("like", like ? 1 : 0);
                    // Integer.valueOf throws NumberFormatException, which this catch does not
                    // handle, when "like_count" is not a decimal integer.
                    int likeCount = Integer.valueOf(item.getString("like_count"));
                    item.put("like_count", (likeCount + (like ? 1 : -1)) + "");
                    notifyDataSetChanged();
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_rank_like, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            holder.item = items.getJSONObject(position);
            // Positions 0 to 2 are the top three, and each loads the mipmap "ranks_list_badge_"
            // followed by its rank, so position 0 uses "ranks_list_badge_1".
            if (position < 3) {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setImageResource(
                        BaseApplication.getInstance().getResources().getIdentifier(
                                "ranks_list_badge_" + (position + 1),
                                "mipmap", BaseApplication.getInstance().getPackageName())
                );

                // Each of the three top ranks gets its own fixed opaque name colour; every other
                // rank shares one colour.
                if (position == 0) {
                    holder.name.setTextColor(Color.argb(0xff, 0xff, 0x37, 0x38));
                } else if (position == 1) {
                    holder.name.setTextColor(Color.argb(0xff, 0x38, 0x7a, 0xff));
                } else {
                    holder.name.setTextColor(Color.argb(0xff, 0x3a, 0x4f, 0x4e));
                }
            } else {
                // Badge and colour are reset here because a recycled row may last have shown a
                // top-three entry; INVISIBLE keeps the badge's layout space.
                holder.badge.setVisibility(View.INVISIBLE);
                holder.name.setTextColor(Color.argb(0xff, 0x33, 0x33, 0x33));
            }
            // The displayed rank is the position plus one.
            holder.nth.setText((position + 1) + "");
            // The default avatar mipmap is shown while the image loads and when the load fails.
            imageLoader.load(holder.item.getString("avatar")).apply(
                            RequestOptions
                                    .bitmapTransform(new CircleCrop())
                                    .placeholder(R.mipmap.hall_header_avatar_default)
                                    .error(R.mipmap.hall_header_avatar_default)
                    )
                    .into(holder.avatar);
            holder.name.setText(holder.item.getString("name"));
            // Only the values 0 and 1 change the icon and the count colour; any other value leaves
            // what a recycled row last showed.
            int liked = holder.item.getInt("like");
            if (liked == 0) {
                holder.likeIcon.setImageResource(R.mipmap.dislike);
                holder.likeCount.setTextColor(Color.parseColor("#8f9090"));
            } else if (liked == 1) {
                holder.likeIcon.setImageResource(R.mipmap.like);
                holder.likeCount.setTextColor(Color.argb(0xff, 0xff, 0x75, 0x00));
            }
            String likeCount = holder.item.getString("like_count");
            // A count of exactly "0" shows a fixed text label instead of the number.
            if ("0".equals(likeCount)) {
                holder.likeCount.setText("赞");
            } else {
                holder.likeCount.setText(likeCount);
            }
            // The count and the icon both forward the same entry to likeListener.
            holder.likeCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != likeListener) {
                        likeListener.onLikeClick(holder.item);
                    }
                }
            });
            holder.likeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != likeListener) {
                        likeListener.onLikeClick(holder.item);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set outside the try, so the row still gets a click handler when a key is missing.
        // holder.item is then the entry read at the start of this bind, or the previous entry if
        // that read failed.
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
        // Calls length() directly, so items must hold an array before the list is attached.
        return items.length();
    }

    /**
     * Caches the row's views by id and the entry last bound.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView nth;
        public final ImageView badge;
        public final ImageView avatar;
        public final TextView name;
        public final TextView likeCount;
        public final ImageView likeIcon;
        public final View root;
        public JSONObject item;

        public ViewHolder(View view) {
            super(view);

            this.root = view;
            this.nth = (TextView) view.findViewById(R.id.ranks_nth);
            this.badge = (ImageView) view.findViewById(R.id.ranks_nth_badge);
            this.avatar = (ImageView) view.findViewById(R.id.rank_list_avatar);
            this.name = (TextView) view.findViewById(R.id.rank_user_name);
            this.likeIcon = (ImageView) view.findViewById(R.id.img_like);
            this.likeCount = (TextView) view.findViewById(R.id.like_count);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}

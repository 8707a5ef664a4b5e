/*
 * Builds the recharge list from one JSON object. Its "list" array supplies the pay rows, and its
 * optional "upayinfo" object, when present, adds a header banner as row 0 and shifts every pay row
 * down by one. getItemViewType, getItemCount and onBindViewHolder all use the same upayInfo null
 * test, so the header and the index offset stay in step. Pay rows report clicks on their price
 * view with the item's JSON, and the header reports its adapter position to the invite listener.
 */
package com.evnerex.wawaji_android.fragments.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.BaseApplication;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.fragments.RechargeFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recharge list adapter: an optional header banner followed by the pay items.
 */
public class MyPayItemRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RechargeFragment.OnPayItemClickListener itemListener;
    private RechargeFragment.OnInviteClickListener headerListener;
    private JSONArray items;
    /**
     * Null when the data has no "upayinfo" object, in which case the list has no header row.
     */
    private JSONObject upayInfo;
    private final RequestManager imageLoader;
    /**
     * Whole response object that items and upayInfo are derived from; it is only read when the
     * adapter is constructed or when setData replaces it.
     */
    private JSONObject data;

    public MyPayItemRecyclerViewAdapter(RequestManager imageLoader,
            JSONObject items, RechargeFragment.OnPayItemClickListener itemListener,
            RechargeFragment.OnInviteClickListener headerListener) {
        this.data = items;
        this.itemListener = itemListener;
        this.headerListener = headerListener;
        this.imageLoader = imageLoader;

        // optJSONArray and optJSONObject return null for absent or wrongly typed keys instead of
        // throwing; getItemCount handles both nulls.
        this.items = this.data.optJSONArray("list");
        this.upayInfo = this.data.optJSONObject("upayinfo");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is the header and any other value is a pay row, matching getItemViewType.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recharge_header_item, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_payitem, parent, false);
            return new NormalViewHolder(view);
        }
    }

    /**
     * Re-derives items and upayInfo from the new object before notifying, so the row count and the
     * header offset change together. A null argument throws at the first opt call.
     */
    public void setData(JSONObject data) {
        this.data = data;
        this.items = this.data.optJSONArray("list");
        this.upayInfo = this.data.optJSONObject("upayinfo");
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof NormalViewHolder) {
            final NormalViewHolder normalViewHolder = (NormalViewHolder) holder;
            try {
                // The header only takes the first row when there is upay info.
                int index = upayInfo == null ? position : position - 1;
                normalViewHolder.item = items.getJSONObject(index);

                String coin = normalViewHolder.item.getString("coin");
                String rmb = normalViewHolder.item.getString("price");

                String desc = normalViewHolder.item.optString("desc", "");
                String label = normalViewHolder.item.optString("label", "");

                // Picks a mipmap resource by a name built from the coin value, so coin "60" looks
                // up "recharge_coins_60"; getIdentifier returns 0 when no such resource exists.
                normalViewHolder.coinImage.setImageResource(
                        BaseApplication.getInstance().getResources().getIdentifier(
                                "recharge_coins_" + coin, "mipmap", BaseApplication.getInstance().getPackageName()
                        )
                );
                normalViewHolder.coinText.setText(coin + "娃娃币");
                // An empty or absent "desc" hides the description with GONE, so it takes no space.
                // A non-empty one is made visible again here, because a recycled row may have
                // hidden it.
                if (TextUtils.isEmpty(desc)) {
                    normalViewHolder.descText.setVisibility(View.GONE);
                } else {
                    normalViewHolder.descText.setVisibility(View.VISIBLE);
                    normalViewHolder.descText.setText(desc);
                }
                normalViewHolder.priceText.setText("￥" + rmb);

                // A non-empty "label" is loaded as an image URL; otherwise the view is made
                // INVISIBLE, which keeps its space in the layout.
                if (!TextUtils.isEmpty(label)) {
                    imageLoader.load(label).into(normalViewHolder.labelImage);
                    normalViewHolder.labelImage.setVisibility(View.VISIBLE);
                } else {
                    normalViewHolder.labelImage.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only the price view is clickable. The listener reads normalViewHolder.item at click
            // time, so it reports the item last bound to this row.
            normalViewHolder.priceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != itemListener) {
                        itemListener.onPayItemClick(normalViewHolder.item);
                    }
                }
            });
        } else if (holder instanceof HeaderViewHolder) {
            try {
                final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                // Header binding needs both "label" and "banner" on upayInfo; a missing "label"
                // throws before the banner is loaded.
                headerViewHolder.info = upayInfo;
                String label = headerViewHolder.info.getString("label");
                if (!TextUtils.isEmpty(label)) {
                    imageLoader.load(label).into(headerViewHolder.label);
                    headerViewHolder.label.setVisibility(View.VISIBLE);
                } else {
                    headerViewHolder.label.setVisibility(View.INVISIBLE);
                }
                imageLoader.load(headerViewHolder.info.getString("banner")).into(headerViewHolder.background);
                headerViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (null != headerListener) {
                            // Reports the header's current adapter position, which is 0 while it
                            // is the first row.
                            headerListener.onInviteClick(holder.getAdapterPosition());
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: a list of 5 entries plus upayinfo gives 6 rows; a null list with upayinfo gives
        // only the header.
        return (items == null ? 0 : items.length())
                + (upayInfo == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the header, and only when upayInfo exists.
        if (position == 0 && upayInfo != null) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Caches the views of one pay row and the JSON item last bound to it.
     */
    public class NormalViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final ImageView coinImage;
        public final TextView coinText;
        public final TextView descText;
        public final TextView priceText;
        public final ImageView labelImage;
        public JSONObject item;

        public NormalViewHolder(View root) {
            super(root);
            this.root = root;
            coinImage = root.findViewById(R.id.recharge_coins_image);
            coinText = root.findViewById(R.id.coin_large);
            descText = root.findViewById(R.id.coin_desc);
            priceText = root.findViewById(R.id.recharge_price);
            labelImage = root.findViewById(R.id.label);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Caches the banner background and label views; info holds the upayinfo object last bound.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final ImageView background;
        public final ImageView label;
        public JSONObject info;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            this.root = itemView;
            this.background = itemView.findViewById(R.id.img_bg);
            this.label = itemView.findViewById(R.id.label);
        }
    }
}

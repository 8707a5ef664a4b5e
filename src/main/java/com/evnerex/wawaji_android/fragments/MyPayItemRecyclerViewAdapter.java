/*
 * Builds a recharge list with one header row at position 0, followed by one row for each pay
 * package in a JSONArray. getItemCount adds one for the header, getItemViewType marks position 0
 * as the header, and onBindViewHolder subtracts one to reach the package. A package row shows a
 * coin image looked up by name, the coin amount, an optional description and a price. Tapping the
 * price text passes the package JSON to the item listener, and tapping the header calls the invite
 * listener.
 */
package com.evnerex.wawaji_android.fragments;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.wawaji_android.BaseApplication;
import com.evnerex.wawaji_android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPayItemRecyclerViewAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Values returned by getItemViewType and checked in onBindViewHolder to pick a layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_NORMAL = 1;

    private JSONArray payItems;
    private final RechargeFragment.OnPayItemClickListener itemListener;
    private RechargeFragment.OnInviteClickListener headerListener;

    public MyPayItemRecyclerViewAdapter(JSONArray items,
                                        RechargeFragment.OnPayItemClickListener itemListener,
                                        RechargeFragment.OnInviteClickListener headerListener) {
        this.payItems = items;
        this.itemListener = itemListener;
        this.headerListener = headerListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Only position 0 yields TYPE_HEADER, so exactly one header layout is ever inflated per
        // bound header.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recharge_header_item, parent, false);
            holder = new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_payitem, parent, false);
            holder = new NormalViewHolder(view);
        }
        return holder;
    }

    public void updatePayItems(JSONArray payItems) {
        this.payItems = payItems;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NormalViewHolder) {
            final NormalViewHolder normalHolder = (NormalViewHolder) holder;
            try {
                // position 0 is the header
                normalHolder.payItem = this.payItems.getJSONObject(position - 1);
                String coin = normalHolder.payItem.getString("coin");
                String price = normalHolder.payItem.getString("price");
                String desc = normalHolder.payItem.optString("desc", "");

                // Builds a mipmap name from the coin value; coin "60" looks up recharge_coins_60.
                // getIdentifier returns 0 when no resource has that name.
                int resId = BaseApplication.getInstance().getResources()
                        .getIdentifier("recharge_coins_" + coin,
                                "mipmap", BaseApplication.getInstance().getPackageName());
                normalHolder.coinImage.setImageResource(resId);
                normalHolder.coinLarge.setText(coin + "娃娃币");
                // optString falls back to "", so a missing desc key also hides the view, and GONE
                // frees its space.
                if (TextUtils.isEmpty(desc)) {
                    normalHolder.coinDesc.setVisibility(View.GONE);
                } else {
                    normalHolder.coinDesc.setVisibility(View.VISIBLE);
                    normalHolder.coinDesc.setText(desc);
                }
                // The small coin label is hidden on every package row.
                normalHolder.coinSmall.setVisibility(View.GONE);
                normalHolder.priceText.setText("￥" + price);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only the price text is clickable, not the whole row. The listener reads payItem at
            // click time, so it gets the package currently bound.
            normalHolder.priceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != itemListener) {
                        itemListener.onPayItemClick(normalHolder.payItem);
                    }
                }
            });
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != headerListener) {
                        // The header stays first, so this normally reports 0.
                        headerListener.onInviteClick(holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Example: 4 packages give 5 rows, and a null array still gives 1 row for the header
        // alone.
        return payItems == null ? 1 : payItems.length() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_NORMAL;
    }

    public class NormalViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        /**
         * Set on each bind; may still be null if the lookup above threw.
         */
        public JSONObject payItem;
        public final ImageView coinImage;
        public final TextView coinLarge;
        public final TextView coinSmall;
        public final TextView coinDesc;
        public final TextView priceText;

        public NormalViewHolder(View view) {
            super(view);
            this.coinImage = view.findViewById(R.id.recharge_coins_image);
            this.coinLarge = view.findViewById(R.id.coin_large);
            this.coinSmall = view.findViewById(R.id.coin_small);
            this.coinDesc = view.findViewById(R.id.coin_desc);
            this.priceText = view.findViewById(R.id.recharge_price);
            this.itemView = view;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Has no fields of its own; binding only attaches a click listener to its root view.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}

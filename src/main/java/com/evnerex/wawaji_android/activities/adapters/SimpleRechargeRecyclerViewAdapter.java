/*
 * Shows recharge offers from a JSONArray of coin packages, one row per offer, with no footer. The
 * RecyclerView callbacks hand off to createItemHolder and bindItem. Each row takes its image from
 * a mipmap resource looked up by a name built from the coin value. The description and label image
 * appear only when the record has them. Tapping the price passes the row's record to the
 * ItemSelectListener.
 */
package com.evnerex.wawaji_android.activities.adapters;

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
import com.evnerex.wawaji_android.utils.SimpleRechargeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleRechargeRecyclerViewAdapter extends RecyclerView.Adapter {

    private JSONArray coins;
    private RequestManager imageLoader;
    private SimpleRechargeView.ItemSelectListener listener;

    /**
     * The listener may be null; the price click checks for it.
     */
    public SimpleRechargeRecyclerViewAdapter(RequestManager imageLoader, JSONArray coins, SimpleRechargeView.ItemSelectListener listener) {
        this.coins = coins;
        this.listener = listener;
        this.imageLoader = imageLoader;
    }

    /**
     * Replaces the whole offer list and redraws every row.
     */
    public void setCoins(JSONArray coins) {
        this.coins = coins;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createItemHolder, so the cast always matches.
        bindItem((RechargeItemViewHolder) holder, position);
    }

    public RechargeItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_recharge_recycler_item, parent, false);
        return new RechargeItemViewHolder(view);
    }

    public void bindItem(final RechargeItemViewHolder holder, int position) {
        try {
            holder.item = coins.getJSONObject(position);

            final String coin = holder.item.getString("coin");
            String price = holder.item.getString("price");
            // The "desc" field is optional. optString returns "" when it is absent, and the view
            // is then hidden with GONE.
            String desc = holder.item.optString("desc", "");

            // The resource name is built at run time. For example, coin "60" looks up the mipmap
            // recharge_coins_60 in the app package. getIdentifier returns 0 when no such resource
            // exists.
            int imgRid = BaseApplication.getInstance().getResources().getIdentifier("recharge_coins_" + coin, "mipmap", BaseApplication.getInstance().getPackageName());
            holder.coinImage.setImageResource(imgRid);

            holder.coinLargeView.setText(coin + "娃娃币");
            if (TextUtils.isEmpty(desc)) {
                holder.descView.setVisibility(View.GONE);
            } else {
                holder.descView.setVisibility(View.VISIBLE);
                holder.descView.setText(desc);
            }

            holder.priceView.setText("￥" + price);

            // The "label" field is an optional image URL. When it is absent the view becomes
            // INVISIBLE, so it keeps its space, unlike the description, which collapses.
            String labelUrl = holder.item.optString("label", "");
            if (!TextUtils.isEmpty(labelUrl)) {
                imageLoader.load(labelUrl).into(holder.labelView);
                holder.labelView.setVisibility(View.VISIBLE);
            } else {
                holder.labelView.setVisibility(View.INVISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The click listener is set outside the try, so it is attached even when parsing fails
        // partway. holder.item is read when the click happens, not when the listener is set.
        holder.priceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemSelected(holder.item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null array gives no rows; there is no footer, so the count equals the number of
        // offers.
        return coins == null ? 0 : coins.length();
    }

    static class RechargeItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView coinImage;
        public TextView coinLargeView;
        public TextView descView;
        public TextView priceView;
        public ImageView labelView;

        public JSONObject item;
        public final View itemView;

        public RechargeItemViewHolder(View view) {
            super(view);
            coinImage = (ImageView) view.findViewById(R.id.recharge_coins_image);
            coinLargeView = (TextView) view.findViewById(R.id.coin_large);
            descView = (TextView) view.findViewById(R.id.coin_desc);
            priceView = (TextView) view.findViewById(R.id.recharge_price);
            labelView = (ImageView) view.findViewById(R.id.label);
            itemView = view;
        }
    }
}

/*
 * Turns a JSONArray of recharge packages into rows. Each row shows a bundled coin picture, the
 * coin amount, an optional description, the price, an optional remote label image, and an optional
 * highlighted section driven by an "invitecut" object. Each bind sets visibility and background in
 * both branches, so recycled holders do not carry over the last row's state. Two click targets
 * report to the RechargeDialog.OnRechargeListener given at construction: the price text calls
 * onItemClick and the bargain area calls onBargainClick, each with the holder's current
 * JSONObject.
 */
package com.evnerex.wawaji_android.recharge;

import android.graphics.Color;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleRechargeRecyclerViewAdapter extends RecyclerView.Adapter<SimpleRechargeRecyclerViewAdapter.RechargeViewHolder> {
    private JSONArray items;
    /**
     * May be null; taps are then ignored.
     */
    private RechargeDialog.OnRechargeListener listener;
    private RequestManager requestManager;

    public SimpleRechargeRecyclerViewAdapter(RequestManager requestManager, JSONArray items, RechargeDialog.OnRechargeListener listener) {
        this.items = items;
        this.listener = listener;
        this.requestManager = requestManager;
    }


    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RechargeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_recharge_recycler_item, parent, false);

        RechargeViewHolder holder = new RechargeViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RechargeViewHolder holder, int position) {
        try {
            holder.item = items.getJSONObject(position);
            // "coin" and "price" are required, and a missing one throws and skips the rest of the
            // JSON-driven binding. "desc" and "label" default to the empty string.
            String coin = holder.item.getString("coin");
            String price = holder.item.getString("price");
            String desc = holder.item.optString("desc", "");

            // The picture is found by resource name; coin "60", for example, looks up mipmap
            // recharge_coins_60. getIdentifier returns 0 when no such resource exists.
            holder.coinsImage.setImageResource(BaseApplication.getInstance()
                    .getResources()
                    .getIdentifier("recharge_coins_" + coin,
                            "mipmap",
                            BaseApplication.getInstance().getPackageName()));
            holder.coinLargeText.setText(coin + "娃娃币");

            // An empty desc hides the text with GONE, so it takes no space in the row.
            if (TextUtils.isEmpty(desc)) {
                holder.coinDescText.setVisibility(View.GONE);
            } else {
                holder.coinDescText.setVisibility(View.VISIBLE);
                holder.coinDescText.setText(desc);
            }
            // The price string is shown as given after a fixed currency sign; it is not parsed or
            // formatted.
            holder.priceText.setText("￥" + price);

            String label = holder.item.optString("label", "");
            // The label image is loaded only when a label is present. INVISIBLE in the other
            // branch keeps the label's space reserved, so the row layout is the same either way.
            if (!TextUtils.isEmpty(label)) {
                requestManager.load(label).into(holder.labelIcon);
                holder.labelIcon.setVisibility(View.VISIBLE);
            } else {
                holder.labelIcon.setVisibility(View.INVISIBLE);
            }

            // Only the presence of "invitecut" matters here. That object must then hold "title",
            // "desc" and "link_title", or getString throws partway, leaving the section visible
            // but only partly filled.
            if (holder.item.has("invitecut")) {
                holder.bargainBackground.setVisibility(View.VISIBLE);
                // Opaque tint for rows with the bargain section; the other branch resets the
                // background to fully transparent.
                holder.rootView.setBackgroundColor(Color.argb(0xff, 0xff, 0xfe, 0xd5));
                JSONObject jsonObject = holder.item.getJSONObject("invitecut");
                holder.titleText.setText(jsonObject.getString("title"));
                holder.descText.setText(jsonObject.getString("desc"));
                holder.bargainText.setText(jsonObject.getString("link_title"));
            } else {
                holder.bargainBackground.setVisibility(View.GONE);
                holder.rootView.setBackgroundColor(0x00000000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both listeners are attached outside the try, so they are set even when JSON binding
        // failed. They read holder.item at tap time, which may be null if getJSONObject itself
        // threw.
        holder.priceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(holder.item);
            }
        });

        holder.bargainBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onBargainClick(holder.item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.length();
    }

    static class RechargeViewHolder extends RecyclerView.ViewHolder {
        public ImageView coinsImage;
        public TextView coinLargeText;
        public TextView coinDescText;
        public TextView priceText;
        public JSONObject item;
        public ImageView labelIcon;
        View bargainBackground;
        public TextView titleText;
        public TextView descText;
        public TextView bargainText;
        public final View rootView;

        public RechargeViewHolder(View itemView) {
            super(itemView);
            coinsImage = itemView.findViewById(R.id.recharge_coins_image);
            coinLargeText = itemView.findViewById(R.id.coin_large);
            coinDescText = itemView.findViewById(R.id.coin_desc);
            priceText = itemView.findViewById(R.id.recharge_price);
            labelIcon = itemView.findViewById(R.id.label);
            bargainBackground = itemView.findViewById(R.id.bargain_bg);
            titleText = itemView.findViewById(R.id.title);
            descText = itemView.findViewById(R.id.desc);
            bargainText = itemView.findViewById(R.id.tv_bargain);
            rootView = itemView;
        }
    }
}

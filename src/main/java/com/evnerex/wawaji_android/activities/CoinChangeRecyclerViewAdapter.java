/*
 * Lists coin balance changes, one JSON record per row, showing the remark, the time and a signed,
 * styled amount. setItems replaces the backing array and redraws every row; the adapter keeps no
 * other state.
 */
package com.evnerex.wawaji_android.activities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinChangeRecyclerViewAdapter extends RecyclerView.Adapter<CoinChangeRecyclerViewAdapter.CoinChangeViewHolder> {

    private JSONArray items;

    public CoinChangeRecyclerViewAdapter(JSONArray items) {
        this.items = items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    static class CoinChangeViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public TextView value;
        public TextView time;
        public TextView remark;

        public JSONObject itemJson;

        public CoinChangeViewHolder(View rootView) {
            super(rootView);
            value = (TextView) rootView.findViewById(R.id.value);
            time = (TextView) rootView.findViewById(R.id.time);
            remark = (TextView) rootView.findViewById(R.id.ps);
            this.rootView = rootView;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    @Override
    public void onBindViewHolder(CoinChangeViewHolder holder, int position) {
        try {
            holder.itemJson = items.getJSONObject(position);
            // Read as a string, so the sign checks below test the text itself.
            final String changeValue = holder.itemJson.getString("change_value");
            final String remark = holder.itemJson.getString("ps");
            final String time = holder.itemJson.getString("time");

            holder.remark.setText(remark);
            holder.time.setText(time);
            // Only a leading minus or the exact text "0" takes this branch. For example, "-3"
            // stays "-3" in dark grey with normal weight, while "5" becomes "+5" in bold amber.
            // "0.0" does not match "0", so it takes the positive branch and shows "+0.0".
            if (changeValue.startsWith("-")||changeValue.equals("0")) {
                holder.value.setTextColor(Color.argb(255,51,51,51));
                SpannableString spannableString = new SpannableString(changeValue);
                StyleSpan normal = new StyleSpan(Typeface.NORMAL);
                // The span covers the whole text. EXCLUSIVE_EXCLUSIVE keeps any text later
                // inserted at either edge outside the span.
                spannableString.setSpan(normal,0,changeValue.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.value.setText(spannableString);
            } else {
                holder.value.setTextColor(Color.argb(255,255,174,0));
                SpannableString spannableString = new SpannableString("+"+changeValue);
                StyleSpan fontStyle = new StyleSpan(Typeface.BOLD);
                // The span length comes from the prefixed string, which is one character longer
                // than changeValue, so the plus sign is bold too.
                spannableString.setSpan(fontStyle,0,("+"+changeValue).length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.value.setText(spannableString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Needs a non-null items array.
        return items.length();
    }

    @Override
    public CoinChangeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_coin_change, parent, false);
        return new CoinChangeViewHolder(itemView);
    }
}

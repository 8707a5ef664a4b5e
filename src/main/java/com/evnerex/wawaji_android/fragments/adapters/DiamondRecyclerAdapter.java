/*
 * Shows diamond-priced mall items from a JSON array, one row per record. Each row has a rounded
 * thumbnail, a name, a diamond cost and a struck-through reference price. Tapping a row passes its
 * record to the ExchangeListener given at construction, a type from MallDiamondFragment. setData
 * swaps the whole array and redraws all rows.
 */
package com.evnerex.wawaji_android.fragments.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.fragments.MallDiamondFragment;
import com.evnerex.wawaji_android.listeners.ClickListener;
import com.evnerex.wawaji_android.utils.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiamondRecyclerAdapter extends RecyclerView.Adapter {
    private RequestManager glide;
    private JSONArray dataArray;
    /**
     * Set only in the constructor. It may be null, which the click handler checks.
     */
    private MallDiamondFragment.ExchangeListener listener;

    public DiamondRecyclerAdapter(RequestManager glide, JSONArray data, MallDiamondFragment.ExchangeListener listener) {
        this.glide = glide;
        this.dataArray = data;
        this.listener = listener;
    }

    public void setData(JSONArray dataArray) {
        this.dataArray = dataArray;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        final View view = inflater.inflate(R.layout.recycler_item_diamond, viewGroup, false);

        return new DiamondViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder creates only DiamondViewHolder instances.
        DiamondRecyclerAdapter.DiamondViewHolder holder = (DiamondRecyclerAdapter.DiamondViewHolder) viewHolder;

        try {
            // A missing key throws, and the rest of this row's binding, including the click
            // handler, is skipped.
            holder.item = dataArray.getJSONObject(i);

            // The x12 dimension, converted to pixels for this device, is passed to
            // RoundedCornersTransformation to round the thumbnail.
            glide.load(holder.item.getString("thumbnail2"))
                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(holder.thumbnail.getContext().
                    getResources().
                    getDimensionPixelSize(R.dimen.x12), 0)))
                .into(holder.thumbnail);
            holder.nameText.setText(holder.item.getString("name"));
            holder.costText.setText(holder.item.getString("diamond_cost"));
            // The strikethrough spans the whole text, prefix and suffix included. For example, a
            // retail_price of "39" gives a 7-character string, and the span runs from 0 to 7.
            SpannableString spannableString = new SpannableString("参考价：" + holder.item.getString("retail_price") + "元");
            spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.retailText.setText(spannableString);
            // holder.item is read when the row is clicked, so the tap reports the record bound
            // most recently.
            holder.itemView.setOnClickListener(new ClickListener() {
                @Override
                public void onViewClick(View v) {
                    if (listener != null) {
                        listener.onExchange(holder.item);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null array shows no rows.
        return dataArray == null ? 0 : dataArray.length();
    }

    static class DiamondViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView thumbnail;
        TextView nameText;
        TextView costText;
        TextView retailText;
        JSONObject item;

        public DiamondViewHolder(View view) {
            super(view);

            this.itemView = view;
            thumbnail = view.findViewById(R.id.thumbnail);
            nameText = view.findViewById(R.id.name);
            costText = view.findViewById(R.id.cost);
            retailText = view.findViewById(R.id.retail);
        }
    }
}

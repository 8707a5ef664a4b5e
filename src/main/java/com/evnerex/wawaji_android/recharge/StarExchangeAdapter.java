/*
 * Shows exchange options from a JSONArray whose objects hold integer "coins" and "stars". A row
 * displays a bundled picture chosen by the star count, plus both amounts as text with fixed unit
 * suffixes. setItems swaps the array and refreshes everything. Only the coins text is clickable,
 * and it passes the holder's current JSONObject to an optional OnEventListener.
 */
package com.evnerex.wawaji_android.recharge;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarExchangeAdapter extends RecyclerView.Adapter<StarExchangeAdapter.StarExchangeViewHolder> {
    private RequestManager requestManager;
    private JSONArray items;
    private OnEventListener onEventListener;

    public StarExchangeAdapter(RequestManager requestManager, JSONArray items) {
        this.requestManager = requestManager;
        this.items = items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
        // A full refresh is needed because no per-item change is reported.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public StarExchangeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_star, parent, false);
        StarExchangeViewHolder holder = new StarExchangeViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull StarExchangeViewHolder starExchangeViewHolder, int i) {
        try {
            // holder.item is replaced first, before any field is read, so a later failure still
            // leaves the new object in the holder.
            starExchangeViewHolder.item = items.getJSONObject(i);
            // getInt accepts numbers and numeric strings; a missing or non-numeric value throws,
            // and the picture, texts and listener are then not updated.
            int coins = starExchangeViewHolder.item.getInt("coins");
            int stars = starExchangeViewHolder.item.getInt("stars");
            // The resource is looked up by name; stars 5, for example, looks up mipmap "star_5".
            // The result is 0 when no such resource exists.
            int identifier = starExchangeViewHolder.thumbnail.getContext()
                    .getResources().getIdentifier("star_" + stars, "mipmap",
                            starExchangeViewHolder.thumbnail.getContext().getPackageName());
            // Glide's load(Integer) overload treats the value as an Android resource id. The
            // transformation receives the literal 12 rather than a value read from dimensions.
            requestManager.load(Integer.valueOf(identifier)).apply(RequestOptions.bitmapTransform(new com.evnerex.wawaji_android.utils.RoundedCornersTransformation(12, 0))).into(starExchangeViewHolder.thumbnail);
            starExchangeViewHolder.coinsText.setText(coins + "娃娃币");
            starExchangeViewHolder.starsText.setText(stars + "星币");

            // The listener is set inside the try, so a failed bind keeps the holder's earlier
            // listener. That listener still reads holder.item, which the bind has already
            // replaced.
            starExchangeViewHolder.coinsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onEventListener != null) onEventListener.onItemClick(starExchangeViewHolder.item);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null array yields zero rows.
        return (items == null) ? 0 : items.length();
    }

    public void setOnEventListener(OnEventListener onEventListener) {
        this.onEventListener = onEventListener;
    }

    public interface OnEventListener {
        void onItemClick(JSONObject item);
    }


    static class StarExchangeViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView starsText;
        TextView coinsText;
        View rootView;
        JSONObject item;

        public StarExchangeViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            thumbnail = itemView.findViewById(R.id.thumbnail);
            starsText = itemView.findViewById(R.id.stars);
            coinsText = itemView.findViewById(R.id.coins);
        }
    }
}

/*
 * Lists incoming coin payments, showing each payer's avatar, nickname, time and coin amount. The
 * avatar URL comes straight from the record and is loaded through Glide with the CircleTransform
 * bitmap transformation. setItems replaces the array and redraws.
 */
package com.evnerex.wawaji_android.activities;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.utils.CircleTransform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpayListRecyclerViewAdapter extends RecyclerView.Adapter<UpayListRecyclerViewAdapter.UpayListViewHolder> {

    private JSONArray items;
    private Context context;

    public UpayListRecyclerViewAdapter(Context context, JSONArray items) {
        super();
        this.items = items;
        this.context = context;
    }

    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * The layout ids thumbnail, title and num back the avatar, nickname and coin views.
     */
    static class UpayListViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public ImageView avatar;
        public TextView nickname;
        public TextView time;
        public TextView coin;

        public JSONObject itemJson;

        public UpayListViewHolder(View rootView) {
            super(rootView);

            avatar = (ImageView) rootView.findViewById(R.id.thumbnail);
            nickname = (TextView) rootView.findViewById(R.id.title);
            time = (TextView) rootView.findViewById(R.id.time);
            coin = (TextView) rootView.findViewById(R.id.num);
            this.rootView = rootView;
        }
    }

    @Override
    public void onBindViewHolder(UpayListViewHolder holder, int position) {
        try {
            holder.itemJson = items.getJSONObject(position);
            // The avatar is requested first, so a record without wx_avatar stops the bind before
            // any text is set.
            Glide.with(this.context)
                    .load(holder.itemJson.getString("wx_avatar"))
                    .apply(RequestOptions.bitmapTransform(new CircleTransform(this.context)))
                    .into(holder.avatar);

            holder.nickname.setText(holder.itemJson.getString("wx_nickname"));
            holder.time.setText(holder.itemJson.getString("time"));
            // The amount always gets a plus prefix; for example, coin "10" shows as "+10".
            holder.coin.setText("+"+holder.itemJson.getString("coin"));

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
    public UpayListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the adapter's context, not the parent's, for inflation.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.recycler_item_upay_list, parent, false);
        return new UpayListViewHolder(itemView);
    }

}

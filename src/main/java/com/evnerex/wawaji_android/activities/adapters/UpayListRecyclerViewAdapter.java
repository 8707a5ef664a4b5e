/*
 * Lists payment records from a JSONArray, one row per record, with no footer. setRecords replaces
 * the data and redraws every row. Binding goes through createItemHolder and bindItem. Each row
 * shows the avatar from the record's wx_avatar field, loaded through Glide and cropped to a
 * circle, then the wx_nickname, the time, and the coin amount with a plus sign in front.
 */
package com.evnerex.wawaji_android.activities.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.utils.CircleTransform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpayListRecyclerViewAdapter extends RecyclerView.Adapter {

    private JSONArray records;
    private final RequestManager imageLoader;

    public UpayListRecyclerViewAdapter(RequestManager imageLoader, JSONArray records) {
        this.records = records;
        this.imageLoader = imageLoader;
    }

    public void setRecords(JSONArray records) {
        this.records = records;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // createItemHolder builds only UpayItemViewHolder, so the cast matches every holder.
        bindItem((UpayListRecyclerViewAdapter.UpayItemViewHolder) holder, position);
    }

    public UpayItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_upay_list, parent, false);
        return new UpayListRecyclerViewAdapter.UpayItemViewHolder(view);
    }

    public void bindItem(final UpayItemViewHolder holder, int position) {
        try {
            holder.item = records.getJSONObject(position);

            // The CircleTransform is applied as a bitmap transform, so the avatar is cropped
            // before it is shown.
            imageLoader.load(holder.item.getString("wx_avatar"))
                    .apply(RequestOptions.bitmapTransform(new CircleTransform()))
                    .into(holder.avatar);

            holder.titleView.setText(holder.item.getString("wx_nickname"));

            holder.timeView.setText(holder.item.getString("time"));
            // The amount is shown as a gain; for example, coin "50" is shown as "+50".
            holder.numView.setText("+" + holder.item.getString("coin"));

        } catch (JSONException e) {
            // A missing key ends the bind at that field, and the later views keep their earlier
            // text.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The count is exactly the array length; there is no extra status row here.
        return records.length();
    }

    static class UpayItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView titleView, timeView, numView;
        public JSONObject item;

        public final View itemView;

        public UpayItemViewHolder(View view) {
            super(view);
            itemView = view;
            avatar = (ImageView) view.findViewById(R.id.thumbnail);
            titleView = (TextView) view.findViewById(R.id.title);
            timeView = (TextView) view.findViewById(R.id.time);
            numView = (TextView) view.findViewById(R.id.num);
        }
    }
}

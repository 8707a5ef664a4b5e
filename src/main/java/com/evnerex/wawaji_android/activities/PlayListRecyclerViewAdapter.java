/*
 * Lists past plays, one record per row, showing the toy's name and thumbnail, the time, the play
 * id and whether the grab succeeded. Each row also has a complaint button whose label, background
 * and click behavior depend on the record's challenge flag. Clicks on rows with no complaint yet
 * send the row's JSON to the listener given at construction. setItems replaces the array and
 * redraws.
 */
package com.evnerex.wawaji_android.activities;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayListRecyclerViewAdapter extends RecyclerView.Adapter<PlayListRecyclerViewAdapter.PlayListViewHolder> {

    private JSONArray items;
    private Context context;
    /**
     * Receives the record of a row whose complaint button is clicked while challenge is still "0".
     */
    private PlayListActivity.PlayItemListener complaintListener;

    public PlayListRecyclerViewAdapter(Context context, JSONArray items, PlayListActivity.PlayItemListener complaintListener) {
        super();
        this.items = items;
        this.context = context;
        this.complaintListener = complaintListener;
    }

    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    static class PlayListViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public ImageView thumbnail;
        public TextView name;
        public TextView time;
        public TextView playId;
        public TextView result;
        public TextView challengeButton;

        public JSONObject itemJson;

        public PlayListViewHolder(View rootView) {
            super(rootView);
            thumbnail = (ImageView) rootView.findViewById(R.id.thumbnail);
            name = (TextView) rootView.findViewById(R.id.name);
            time = (TextView) rootView.findViewById(R.id.time);
            playId = (TextView) rootView.findViewById(R.id.playid);
            result = (TextView) rootView.findViewById(R.id.result);
            challengeButton = (TextView) rootView.findViewById(R.id.challenge);
            this.rootView = rootView;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    @Override
    public void onBindViewHolder(final PlayListViewHolder holder, int position) {
        try {
            holder.itemJson = items.getJSONObject(position);

            // Every field is read before any view is touched, so a record missing any key leaves
            // this row's views unchanged for this bind.
            final String playId = holder.itemJson.getString("playid");
            final String toyId = holder.itemJson.getString("toyid");
            final String result = holder.itemJson.getString("result");
            final String challenge = holder.itemJson.getString("challenge");
            final String time = holder.itemJson.getString("time");

            final String name = holder.itemJson.getJSONObject("toy").getString("name");
            final String thumbnail = holder.itemJson.getJSONObject("toy").getString("thumbnail");

            // The thumbnail path is joined to a fixed base address before Glide loads it.
            Glide.with(this.context)
                    .load("http://h5.example/" + thumbnail)
                    .into(holder.thumbnail);

            holder.name.setText(name);
            holder.time.setText(time);
            // Shows the play id after a fixed label.
            holder.playId.setText("游戏编号:" + playId);

            // Only result "1" counts as a success and is shown in orange. Any other value,
            // including an unexpected code, gets the failure text in grey.
            if ("1".equals(result)) {
                holder.result.setText("抓取成功");
                holder.result.setTextColor(Color.argb(255,255,117,0));
            } else {
                holder.result.setText("未抓取成功");
                holder.result.setTextColor(Color.argb(255,143,144,144));
            }

            // challenge "0" means no complaint has been filed: blue background and the actionable
            // label. Any other value gets the grey background and the already-filed label.
            if ("0".equals(challenge)) {
                holder.challengeButton.setText("申诉");
                holder.challengeButton.setBackgroundResource(R.drawable.btn_bg_blue);
            } else {
                holder.challengeButton.setText("已申诉");
                holder.challengeButton.setBackgroundResource(R.drawable.btn_bg_grey);
            }
            // Re-attached on every bind so the captured challenge value belongs to the row now
            // shown; rows with a filed complaint ignore clicks.
            holder.challengeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (complaintListener != null) {
                        if ("0".equals(challenge)) {
                            complaintListener.onItemClick(holder.itemJson);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    @Override
    public PlayListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's context rather than the parent's, without attaching the row.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.recycler_item_play_list, parent, false);
        return new PlayListViewHolder(itemView);
    }

}

/*
 * Lists mail messages by binding each record's content and time strings into a row. setItems swaps
 * the array and redraws, and a null array is allowed and shows an empty list.
 */
package com.evnerex.wawaji_android.activities;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailListRecyclerAdapter extends RecyclerView.Adapter<MailListRecyclerAdapter.MailListViewHolder> {

    private JSONArray items;

    public MailListRecyclerAdapter(JSONArray items) {
        this.items = items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    static class MailListViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public TextView content;
        public TextView time;

        public JSONObject itemJson;

        public MailListViewHolder(View rootView) {
            super(rootView);
            content = (TextView) rootView.findViewById(R.id.content);
            time = (TextView) rootView.findViewById(R.id.time);
            this.rootView = rootView;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    @Override
    public void onBindViewHolder(MailListViewHolder holder, int position) {
        try {
            holder.itemJson = items.getJSONObject(position);

            // If content or time is missing, getString throws, the exception is printed, and
            // neither text view is updated for this bind.
            final String content = holder.itemJson.getString("content");

            final String time = holder.itemJson.getString("time");


            holder.content.setText(content);
            holder.time.setText(time);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null items array gives zero rows instead of failing.
        return items == null ? 0 : items.length();
    }

    @Override
    public MailListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_mail_list, parent, false);
        return new MailListViewHolder(itemView);
    }
}

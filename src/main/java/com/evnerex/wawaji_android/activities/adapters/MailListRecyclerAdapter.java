/*
 * Shows a paged list of mail records from a JSONArray, followed by one footer row for a status
 * message. setMails replaces the data, appendMails adds a page and setFooterState changes the
 * footer, and each of these refreshes the view. The footer is always the last position, one past
 * the end of the array, so item positions map straight onto array indexes. Each mail row shows
 * only the record's "content" and "time" strings.
 */
package com.evnerex.wawaji_android.activities.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the reference passed in; appendMails adds records to this same array object.
     */
    private JSONArray mails;

    private boolean footerVisible = false;
    private String footerText = "加载中...";

    public MailListRecyclerAdapter(JSONArray mails) {
        this.mails = mails;
    }

    public void setMails(JSONArray mails) {
        this.mails = mails;
        notifyDataSetChanged();
    }

    /**
     * Adds every record in order and refreshes the list once. A non-object entry ends the loop
     * early and skips the refresh, but records added before it stay.
     */
    public void appendMails(JSONArray records) {
        try {
            for (int i = 0; i < records.length(); i++) {
                JSONObject item = records.getJSONObject(i);
                mails.put(item);
            }
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFooterState(boolean visible, String text) {
        footerVisible = visible;
        footerText = text;
        // getItemCount() - 1 is the footer position. With 5 mails, position 5 is rebound.
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // With no mails (an empty array) the count is 1, so position 0 is the footer and the list
        // shows only the status row.
        if (position == getItemCount() - 1)
            return 1;
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_view, parent, false);
            return new MailListRecyclerAdapter.MailFooterViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_item_mail_list, parent, false);
            return new MailListRecyclerAdapter.MailItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MailItemViewHolder) {
            try {
                final MailItemViewHolder itemHolder = (MailItemViewHolder) holder;
                // Valid for every item position, because the footer position is never an item
                // holder.
                itemHolder.item = mails.getJSONObject(position);

                String content = itemHolder.item.getString("content");
                String time = itemHolder.item.getString("time");

                itemHolder.contentView.setText(content);
                itemHolder.timeView.setText(time);

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else if (holder instanceof MailFooterViewHolder) {
            MailFooterViewHolder footerHolder = (MailFooterViewHolder) holder;
            footerHolder.footerText.setText(footerText);
            // footerVisible is shared state, so whatever setFooterState set last applies on every
            // rebind.
            footerHolder.rootView.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // One row per mail plus the footer; a null array gives no rows.
        return mails == null ? 0 : mails.length() + 1;
    }

    static class MailItemViewHolder extends RecyclerView.ViewHolder {
        public TextView contentView;
        public TextView timeView;

        /**
         * Holds the record bound last, replaced each time the holder is recycled for another
         * position.
         */
        public JSONObject item;
        public final View itemView;

        public MailItemViewHolder(View view) {
            super(view);
            contentView = (TextView) view.findViewById(R.id.content);
            timeView = (TextView) view.findViewById(R.id.time);
            itemView = view;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    static class MailFooterViewHolder extends RecyclerView.ViewHolder {
        public TextView footerText;
        public final View rootView;

        public MailFooterViewHolder(View view) {
            super(view);
            rootView = view;
            footerText = (TextView) view.findViewById(R.id.footer);
        }
    }
}

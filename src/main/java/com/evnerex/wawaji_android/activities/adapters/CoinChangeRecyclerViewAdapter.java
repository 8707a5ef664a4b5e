/*
 * Shows a coin-change history from a JSON array, with one trailing footer row for loading text.
 * The footer sits at the last position and its visibility follows isLoading. Each row shows the
 * note, the time and the change value. Zero or negative values are shown in normal grey text, and
 * positive ones are shown bold orange with a leading plus.
 */
package com.evnerex.wawaji_android.activities.adapters;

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

public class CoinChangeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A null array counts as zero rows, with no footer.
     */
    private JSONArray dataArray;
    private String loadingText = "加载中...";
    private boolean isLoading = false;

    public CoinChangeRecyclerViewAdapter(JSONArray jsonArray) {
        this.dataArray = jsonArray;
    }

    public void setData(JSONArray items) {
        // Replaces the array reference itself, so later appendData calls add to the array passed
        // in here.
        dataArray = items;
        notifyDataSetChanged();
    }

    /**
     * Elements are put in order. If one cannot be read, the earlier ones stay added and no change
     * notification is sent.
     */
    public void appendData(JSONArray newItems) {
        try {
            for (int i = 0; i < newItems.length(); i++) {
                dataArray.put(newItems.getJSONObject(i));
            }
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFooterState(boolean isLoading, String loadingText) {
        this.isLoading = isLoading;
        this.loadingText = loadingText;
        // Only the footer row, at the last position, is rebound. For example, 20 rows give a count
        // of 21, so position 20 is rebound.
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the footer and type 0 is a coin row.
        if (position == getItemCount() - 1) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent, false);
            return new FooterViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_coin_change, parent, false);
            return new CoinItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CoinItemViewHolder) {
            CoinItemViewHolder coinHolder = ((CoinItemViewHolder) holder);

            try {
                // A missing change_value, ps or time makes getString throw, and the row's binding
                // stops at the catch.
                coinHolder.jsonItem = dataArray.getJSONObject(position);
                String changeValueString = coinHolder.jsonItem.getString("change_value");
                String psString = coinHolder.jsonItem.getString("ps");
                String time = coinHolder.jsonItem.getString("time");

                coinHolder.psText.setText(psString);
                coinHolder.timeText.setText(time);

                // The sign is decided from the text. "-5" and "0" stay as written in grey with
                // normal weight, while "12" becomes "+12" in bold orange. The span covers the
                // whole displayed string, including the added plus.
                if (changeValueString.startsWith("-") || changeValueString.equals("0")) {
                    coinHolder.valueText.setTextColor(Color.argb(255, 51, 51, 51));
                    SpannableString spanText = new SpannableString(changeValueString);
                    spanText.setSpan(new StyleSpan(Typeface.NORMAL), 0, changeValueString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    coinHolder.valueText.setText(spanText);
                } else {
                    coinHolder.valueText.setTextColor(Color.argb(255, 255, 174, 0));
                    SpannableString spanText = new SpannableString("+" + changeValueString);
                    spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, ("+" + changeValueString).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    coinHolder.valueText.setText(spanText);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).footerText.setText(loadingText);
            ((FooterViewHolder) holder).itemView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one position for the footer. An empty array gives 1.
        return dataArray == null ? 0 : (dataArray.length() + 1);
    }

    static class CoinItemViewHolder extends RecyclerView.ViewHolder {
        public TextView valueText;
        public TextView timeText;
        public TextView psText;
        public JSONObject jsonItem;
        public final View itemView;

        public CoinItemViewHolder(View view) {
            super(view);
            valueText = (TextView) view.findViewById(R.id.value);
            timeText = (TextView) view.findViewById(R.id.time);
            psText = (TextView) view.findViewById(R.id.ps);
            itemView = view;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        public TextView footerText;
        public final View itemView;

        public FooterViewHolder(View view) {
            super(view);
            itemView = view;
            footerText = (TextView) view.findViewById(R.id.footer);
        }
    }
}

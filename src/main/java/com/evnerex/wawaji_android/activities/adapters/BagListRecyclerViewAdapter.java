/*
 * Shows bag entries from a JSON array as rows, followed by one footer row that shows a loading
 * text. Two lists are kept in step: dataArray holds the raw JSON used for binding, and bagItems
 * holds one parsed BagListInfo (or null) per element, at the same index, carrying the checkbox
 * state. setData replaces both lists and appendData extends both. Binding reads stat: only stat
 * "1" rows can record a check, which getSelectedItems later collects. The exchange button and a
 * long press pass the row's JSON to the activity's listeners, and parseItems reports through
 * selectionListener whether any row has stat "1".
 */
package com.evnerex.wawaji_android.activities.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.BagListActivity;
import com.evnerex.wawaji_android.data.BagListInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BagListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Raw rows, bound by position. A null array counts as zero rows, with no footer.
     */
    private JSONArray dataArray;
    /**
     * Footer text. It is displayed only while isLoading is true.
     */
    private String loadingText = "加载中...";
    private boolean isLoading = false;
    private final RequestManager glideRequests;
    private BagListActivity.ExchangeListener clickListener;
    private BagListActivity.ButtonStateListener selectionListener;
    private BagListActivity.CopyListener longClickListener;
    /**
     * Same length and order as dataArray. An entry is null where parsing failed, and entries hold
     * the checked flag that the checkbox listener writes.
     */
    private ArrayList<BagListInfo> bagItems;

    public BagListRecyclerViewAdapter(RequestManager glideRequests, JSONArray jsonArray, BagListActivity.ExchangeListener listener, BagListActivity.ButtonStateListener selectionListener, BagListActivity.CopyListener longClickListener) {
        this.dataArray = jsonArray;
        this.glideRequests = glideRequests;
        this.clickListener = listener;
        this.selectionListener = selectionListener;
        // selectionListener is assigned on the line above, so parseItems can already report the
        // initial enabled state. If it were assigned later, this first callback would be skipped.
        bagItems = parseItems(jsonArray);
        this.longClickListener = longClickListener;
    }

    /**
     * Returns null if any key is missing, including toy.name, toy.thumbnail and toy.exchange_coin.
     * Such a row keeps its null place in bagItems and is never selectable.
     */
    private BagListInfo parseBagItem(JSONObject json) {
        try {
            String stat = json.getString("stat");
            String playid = json.getString("playid");
            String uid = json.getString("uid");
            String toyid = json.getString("toyid");
            String result = json.getString("result");
            String time = json.getString("time");
            String toyName = json.getJSONObject("toy").getString("name");
            String thumbnail = json.getJSONObject("toy").getString("thumbnail");
            String coin = json.getJSONObject("toy").getString("exchange_coin");
            // Each parsed item starts unchecked.
            return new BagListInfo(stat, playid, uid, toyid, result, time, toyName, thumbnail, coin, false);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a new list on every call, in row order, skipping null entries. It is empty when
     * nothing is checked.
     */
    public ArrayList<BagListInfo> getSelectedItems() {
        ArrayList<BagListInfo> selectedItems = new ArrayList<>();
        for (BagListInfo bagItem : bagItems) {
            if (bagItem != null && bagItem.isChecked()) {
                selectedItems.add(bagItem);
            }
        }
        return selectedItems;
    }

    /**
     * Adds one entry per element, nulls included, so indexes stay aligned with dataArray. The
     * listener is called once, after the loop. For example, stats "2", "1", "3" report true, and
     * an empty array reports false. If getJSONObject throws partway through, the partial list is
     * returned and the listener is not called.
     */
    private ArrayList<BagListInfo> parseItems(JSONArray jsonArray) {
        ArrayList<BagListInfo> bagItems = new ArrayList<>();
        boolean enabled = false;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                BagListInfo item = parseBagItem(jsonArray.getJSONObject(i));
                bagItems.add(item);

                if (!enabled && item != null && "1".equals(item.getStat())) {
                    enabled = true;
                }
            }
            if (selectionListener != null) {
                selectionListener.onStateChanged(enabled);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bagItems;
    }

    /**
     * Re-parsing resets every checked flag to false and reports the enabled state again through
     * parseItems.
     */
    public void setData(JSONArray items) {
        dataArray = items;
        bagItems = parseItems(items);
        notifyDataSetChanged();
    }

    /**
     * Appends to dataArray and bagItems together so their indexes keep matching. No new enabled
     * state is reported here. If an element cannot be read, the elements before it stay appended
     * and no change notification is sent.
     */
    public void appendData(JSONArray newItems) {
        try {
            for (int i = 0; i < newItems.length(); i++) {
                dataArray.put(newItems.getJSONObject(i));
                bagItems.add(parseBagItem(newItems.getJSONObject(i)));
            }
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFooterState(boolean isLoading, String loadingText) {
        this.isLoading = isLoading;
        this.loadingText = loadingText;
        // The footer is always the last position. With 10 rows the count is 11, so position 10 is
        // rebound.
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the footer and type 0 is a bag row. For example, with 3 entries the count is
        // 4, so position 3 is the footer.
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
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_bag_list, parent, false);
            return new BagItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BagItemViewHolder) {
            final BagItemViewHolder bagHolder = ((BagItemViewHolder) holder);

            try {
                // The holder keeps this row's JSON so the click handlers below send the row
                // currently shown.
                bagHolder.bagJson = dataArray.getJSONObject(position);
                final String stat = bagHolder.bagJson.getString("stat");
                // These reads are unused, but getString throws JSONException when a key is absent,
                // so such a row skips all of the binding below.
                bagHolder.bagJson.getString("playid");
                bagHolder.bagJson.getString("uid");
                bagHolder.bagJson.getString("toyid");
                bagHolder.bagJson.getString("result");
                final String time = bagHolder.bagJson.getString("time");
                final String name = bagHolder.bagJson.getJSONObject("toy").getString("name");
                final String thumbnail = bagHolder.bagJson.getJSONObject("toy").getString("thumbnail");
                final String coin = bagHolder.bagJson.getJSONObject("toy").getString("exchange_coin");

                // package is null both when the key is missing and when it holds JSON null.
                // optJSONObject also gives null if the value is not an object.
                JSONObject packageInfo = !bagHolder.bagJson.isNull("package") ? bagHolder.bagJson.optJSONObject("package") : null;

                // thumbnail is appended as a path to a fixed media host.
                glideRequests.load("http://media.example/" + thumbnail).into(bagHolder.thumbnail);
                // Stat "1" rows get the radio drawable, a visible exchange button and their stored
                // checked state. Stats "2" and "3" get the disabled icon and a hidden exchange
                // button.
                if ("1".equals(stat)) {
                    bagHolder.checkBox.setButtonDrawable(R.drawable.radio);
                    bagHolder.exchangeButton.setVisibility(View.VISIBLE);
                    bagHolder.statText.setText("状态：未处理");
                    bagHolder.statText.setTextColor(Color.parseColor("#787878"));
                    // getAdapterPosition indexes bagItems, which lines up with dataArray.
                    bagHolder.checkBox.setChecked(bagItems.get(bagHolder.getAdapterPosition()).isChecked());
                    bagHolder.expressText.setVisibility(View.GONE);
                } else if ("2".equals(stat)) {
                    bagHolder.checkBox.setButtonDrawable(R.mipmap.icon_disable);
                    bagHolder.exchangeButton.setVisibility(View.INVISIBLE);
                    bagHolder.statText.setText("状态：已兑换");
                    bagHolder.statText.setTextColor(Color.parseColor("#787878"));
                    bagHolder.expressText.setVisibility(View.GONE);
                } else if ("3".equals(stat)) {
                    bagHolder.checkBox.setButtonDrawable(R.mipmap.icon_disable);
                    bagHolder.exchangeButton.setVisibility(View.INVISIBLE);
                    bagHolder.statText.setTextColor(Color.parseColor("#ff7500"));
                    // Stat "3" shows the shipped label with company and tracking number only when
                    // package has a non-null express_company. Otherwise it shows the packing
                    // label.
                    if (packageInfo != null && !packageInfo.isNull("express_company")) {
                        bagHolder.statText.setText("状态：已发货");
                        bagHolder.expressText.setVisibility(View.VISIBLE);
                        bagHolder.expressText.setText(packageInfo.getString("express_company") + "：" + packageInfo.getString("express_no"));
                    } else {
                        bagHolder.statText.setText("状态：打包中");
                        bagHolder.expressText.setVisibility(View.GONE);
                    }
                }
                // The listener captures this binding's stat. Only stat "1" rows store a change, so
                // rows in other states keep isChecked false and never reach getSelectedItems.
                bagHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if ("1".equals(stat)) {
                            bagItems.get(bagHolder.getAdapterPosition()).setChecked(isChecked);
                        }
                    }
                });
                bagHolder.exchangeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only stat "1" rows forward an exchange, sending the holder's current row
                        // JSON.
                        if (clickListener != null && "1".equals(stat)) {
                            clickListener.onExchangeRequested(bagHolder.bagJson);
                        }
                    }
                });
                bagHolder.nameText.setText(name);
                bagHolder.exchangeCoinText.setText(coin);
                bagHolder.timeText.setText(time);
                bagHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (longClickListener != null) {
                            longClickListener.onCopyRequested(bagHolder.bagJson);
                        }
                        // Returning true consumes the long press, so no normal click follows it.
                        return true;
                    }
                });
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
        // Adds one position for the footer, so an empty array still gives 1 (the footer alone).
        return dataArray == null ? 0 : (dataArray.length() + 1);
    }

    static class BagItemViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public ImageView thumbnail;
        public TextView nameText;
        public TextView exchangeCoinText;
        public TextView statText;
        public TextView timeText;
        public TextView exchangeButton;
        public TextView expressText;
        /**
         * Reassigned on every bind, so a recycled holder always refers to its current row.
         */
        public JSONObject bagJson;
        public final View itemView;

        public BagItemViewHolder(View view) {
            super(view);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            nameText = (TextView) view.findViewById(R.id.name);
            exchangeCoinText = (TextView) view.findViewById(R.id.exchange_coin);
            statText = (TextView) view.findViewById(R.id.stat);
            timeText = (TextView) view.findViewById(R.id.time);
            exchangeButton = (TextView) view.findViewById(R.id.exchange);
            expressText = (TextView) view.findViewById(R.id.express);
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

/*
 * Shows a user's bag of won toys as a list, where each row's JSON record drives its text,
 * thumbnail and status-dependent controls. The adapter keeps the raw JSONArray for binding, plus a
 * parallel list of BagListInfo objects, one per index, that mainly carries each row's checked flag
 * for later retrieval. The constructor and setItems always rebuild both together. Each rebuild
 * tells the selection listener whether any row has stat "1", the only state whose checkbox changes
 * are recorded and whose exchange button reacts. Exchange clicks forward the row's JSON to the
 * exchange listener.
 */
package com.evnerex.wawaji_android.activities;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.data.BagListInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BagListRecyclerViewAdapter extends RecyclerView.Adapter<BagListRecyclerViewAdapter.BagListViewHolder> {

    /**
     * Raw records as received; onBindViewHolder reads every displayed value from here, not from
     * infos.
     */
    private JSONArray items;
    /**
     * Same order as items, with a null entry where a record lacks a required key. Replaced
     * wholesale on each setItems, so checked flags do not survive a reload.
     */
    private ArrayList<BagListInfo> infos;
    private Context context;
    private BagListActivity.ExchangeListener exchangeListener;
    /**
     * Told after each completed parse whether any stat "1" row exists.
     */
    private BagListActivity.ButtonStateListener selectionListener;

    public BagListRecyclerViewAdapter(Context context, JSONArray items, BagListActivity.ExchangeListener exchangeListener,
                                      BagListActivity.ButtonStateListener selectionListener) {
        super();
        this.items = items;
        this.context = context;
        this.exchangeListener = exchangeListener;
        this.selectionListener = selectionListener;
        // Runs last because parseItems calls selectionListener, which must already be assigned for
        // the initial state to be reported.
        this.infos = parseItems(items);
    }

    /**
     * Builds one unchecked BagListInfo from six top-level strings and three strings of the nested
     * toy object. A missing key or a non-object toy makes getString or getJSONObject throw, and
     * null is returned in place of an entry.
     */
    private BagListInfo parseBagInfo(JSONObject json) {
        BagListInfo info = null;
        try {
            String stat = json.getString("stat");
            String playId = json.getString("playid");
            String uId = json.getString("uid");
            String toyId = json.getString("toyid");
            String result = json.getString("result");
            String time = json.getString("time");
            String name = json.getJSONObject("toy").getString("name");
            String thumbnail = json.getJSONObject("toy").getString("thumbnail");
            String exchangeCoin = json.getJSONObject("toy").getString("exchange_coin");
            info = new BagListInfo(stat, playId, uId, toyId, result, time, name, thumbnail, exchangeCoin, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Collects, in list order, the entries whose flag was set through the row checkboxes, skipping
     * nulls. A new list is built on each call and may be empty.
     */
    public ArrayList<BagListInfo> getCheckedItems() {
        ArrayList<BagListInfo> checkedItems = new ArrayList<BagListInfo>();
        for (BagListInfo info : this.infos) {
            if (info != null && info.isChecked()) {
                checkedItems.add(info);
            }
        }
        return checkedItems;
    }

    /**
     * Parses every record and keeps nulls so indexes line up with items, while tracking whether
     * any entry has stat "1". For stats "2", "1", "3", hasPending turns true at index 1 and the
     * listener receives true. If getJSONObject throws for a non-object entry, the loop ends there,
     * the listener is not called, and the partial list is returned.
     */
    private ArrayList<BagListInfo> parseItems(JSONArray items) {
        ArrayList<BagListInfo> infos = new ArrayList<BagListInfo>();
        boolean hasPending = false;
        try {
            for (int i = 0; i < items.length(); i++) {
                BagListInfo info = parseBagInfo(items.getJSONObject(i));
                infos.add(info);
                // Once a pending item is found, the remaining stats are not checked again. A row
                // missing a key keeps its null place and is never pending or checked.
                if (!hasPending && info != null) {
                    if ("1".equals(info.getStat())) {
                        hasPending = true;
                    }
                }
            }
            if (selectionListener != null) {
                selectionListener.onStateChanged(hasPending);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infos;
    }

    /**
     * Rebuilds infos before notifying, so the rebind reads check state that matches the new
     * records. The selection listener is informed as part of the parse.
     */
    public void setItems(JSONArray items) {
        this.items = items;
        this.infos = parseItems(items);
        notifyDataSetChanged();
    }


    /**
     * Caches a row's child views once per inflated row and keeps the JSON last bound to it.
     */
    static class BagListViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public CheckBox checkBox;
        public ImageView thumbnail;
        public TextView name;
        public TextView exchangeCoin;
        public TextView stat;
        public TextView time;
        public TextView exchangeButton;
        public TextView express;

        /**
         * Reassigned on every bind, so an exchange click sends whichever record this holder
         * currently shows.
         */
        public JSONObject itemJson;

        public BagListViewHolder(View rootView) {
            super(rootView);
            checkBox = (CheckBox) rootView.findViewById(R.id.checkbox);
            thumbnail = (ImageView) rootView.findViewById(R.id.thumbnail);
            name = (TextView) rootView.findViewById(R.id.name);
            exchangeCoin = (TextView) rootView.findViewById(R.id.exchange_coin);
            stat = (TextView) rootView.findViewById(R.id.stat);
            time = (TextView) rootView.findViewById(R.id.time);
            exchangeButton = (TextView) rootView.findViewById(R.id.exchange);
            express = (TextView) rootView.findViewById(R.id.express);
            this.rootView = rootView;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    @Override
    public void onBindViewHolder(final BagListViewHolder holder, int position) {
        //把holder的json对象更新，及时更新改变后的bagListInfo
        try {
            holder.itemJson = items.getJSONObject(position);
            final String stat = holder.itemJson.getString("stat");
            final String playId = holder.itemJson.getString("playid");
            final String uId = holder.itemJson.getString("uid");
            final String toyId = holder.itemJson.getString("toyid");
            final String result = holder.itemJson.getString("result");
            final String time = holder.itemJson.getString("time");
            final String name = holder.itemJson.getJSONObject("toy").getString("name");
            final String thumbnail = holder.itemJson.getJSONObject("toy").getString("thumbnail");
            final String exchangeCoin = holder.itemJson.getJSONObject("toy").getString("exchange_coin");
            // isNull is true both for a JSON null and for an absent key, and either case yields
            // null here; the stat "3" branch below treats that as not yet shipped.
            final JSONObject packageInfo = holder.itemJson.isNull("package") ? null : holder.itemJson.optJSONObject("package");

            // The thumbnail field is joined to a fixed base address before Glide loads it into the
            // row image.
            Glide.with(this.context)
                    .load("http://h5.example/" + thumbnail)
                    .into(holder.thumbnail);


            // Stat "1" rows get the selectable checkbox drawable, a visible exchange button and
            // their checkbox state restored from infos. Stats "2" and "3" get the disabled
            // drawable and an INVISIBLE exchange button, which still keeps its layout space.
            if ("1".equals(stat)) {
                holder.checkBox.setButtonDrawable(R.drawable.radio);
                holder.exchangeButton.setVisibility(View.VISIBLE);
                holder.stat.setText("状态：未处理");
                holder.stat.setTextColor(Color.parseColor("#787878"));
                holder.checkBox.setChecked(infos.get(holder.getAdapterPosition()).isChecked());
                holder.express.setVisibility(View.GONE);
            } else if ("2".equals(stat)) {
                holder.checkBox.setButtonDrawable(R.mipmap.icon_disable);
                holder.exchangeButton.setVisibility(View.INVISIBLE);
                holder.stat.setText("状态：已兑换");
                holder.stat.setTextColor(Color.parseColor("#787878"));
                holder.express.setVisibility(View.GONE);
            } else if ("3".equals(stat)) {
                holder.checkBox.setButtonDrawable(R.mipmap.icon_disable);
                holder.exchangeButton.setVisibility(View.INVISIBLE);
                holder.stat.setTextColor(Color.parseColor("#ff7500"));
                // Counts as shipped only when the package object exists and has a non-null
                // express_company. In that case the express line shows company and express_no
                // joined by a full-width colon; otherwise the express line is hidden.
                if (packageInfo == null || packageInfo.isNull("express_company")) {
                    holder.stat.setText("状态：打包中");
                    holder.express.setVisibility(View.GONE);
                } else {
                    holder.stat.setText("状态：已发货");
                    holder.express.setVisibility(View.VISIBLE);
                    holder.express.setText(packageInfo.getString("express_company") + "：" + packageInfo.getString("express_no"));
                }
            }

            // A new listener is attached on each bind so that the captured stat belongs to this
            // row. Only stat "1" rows write the new state into the infos entry at the holder's
            // current adapter position.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if ("1".equals(stat)) {
                        infos.get(holder.getAdapterPosition()).setChecked(isChecked);
                    }
                }
            });

            // Does nothing when no listener was given or when the row is not stat "1".
            holder.exchangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (exchangeListener != null) {
                        if ("1".equals(stat)) {
                            exchangeListener.onExchangeRequested(holder.itemJson);
                        }
                    }
                }
            });

            holder.name.setText(name);
            holder.exchangeCoin.setText(exchangeCoin);
            holder.time.setText(time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Needs a non-null items array. The count comes from the raw array, so it matches infos'
        // size only when parsing ran to the end.
        return items.length();
    }

    @Override
    public BagListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent without attaching, so the row gets the parent's layout
        // params and the RecyclerView adds it itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_bag_list, parent, false);
        return new BagListViewHolder(itemView);
    }
}

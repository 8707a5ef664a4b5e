/*
 * Shows a user's bag of won toys from a JSON array and adds a loading footer as the last row. Each
 * record is held twice at the same index. dataArray feeds the row views, and bagList holds a
 * parsed BagListInfo whose checked flag is the selection state read by getSelectedItems. setData
 * rebuilds both arrays, and appendData extends both a record at a time, so the indices stay
 * matched. Only rows with stat "1" can be checked and can act on the exchange or open-box button.
 * User actions and the pending-item check go out through BagListEventListener, which can only be
 * called after setOnEventListener has set it.
 */
package com.evnerex.wawaji_android.fragments.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.adapters.ViewHolder.FooterViewHolder;
import com.evnerex.wawaji_android.data.BagListInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BagListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives row actions and the pending-item flag. It is null until setOnEventListener is
     * called, and every call site checks it for null first.
     */
    private BagListEventListener listener;
    private final RequestManager glide;
    /**
     * Raw records bound to rows, where row i is index i. appendData puts new records into this
     * same array instead of replacing it.
     */
    private JSONArray dataArray;
    /**
     * Footer text and footer visibility. Only setFooterState changes them, and the footer row
     * shows them as they are.
     */
    private String loadingText = "加载中...";
    private boolean isLoading = false;
    /**
     * Parsed copy of dataArray with matching indices. An entry is null where parseItem failed.
     * Only the checked flags kept here are read back, by getSelectedItems and when a stat "1" row
     * is bound.
     */
    private ArrayList<BagListInfo> bagList;

    public BagListRecyclerViewAdapter(RequestManager glide, JSONArray dataArray) {
        this.dataArray = dataArray;
        this.glide = glide;
        // Parsed once per data set, so check marks survive when recycled rows are bound again.
        bagList = this.buildList(dataArray);
    }

    /**
     * 获取选择的item
     */
    public ArrayList<BagListInfo> getSelectedItems() {
        // Null entries from failed parses are skipped. The result is a new list in bagList order,
        // but it holds the same BagListInfo objects.
        ArrayList<BagListInfo> selectedItems = new ArrayList<>();

        for (BagListInfo item : bagList) {
            if (item != null && item.isChecked()) {
                selectedItems.add(item);
            }
        }

        return selectedItems;
    }

    /**
     * Builds one BagListInfo, always unchecked. Returns null when any read key is missing,
     * including toy.name, toy.thumbnail and toy.exchange_coin. Such a row keeps its null place in
     * bagList and is never selectable.
     */
    private BagListInfo parseItem(JSONObject item) {
        try {
            String stat = item.getString("stat");
            String playId = item.getString("playid");
            String uid = item.getString("uid");
            String toyid = item.getString("toyid");
            String result = item.getString("result");
            String time = item.getString("time");
            String name = item.getJSONObject("toy").getString("name");
            String thumbnail = item.getJSONObject("toy").getString("thumbnail");
            String exchangeCoin = item.getJSONObject("toy").getString("exchange_coin");

            return new BagListInfo(stat, playId, uid, toyid, result, time, name, thumbnail, exchangeCoin, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses each record into the list at the same index, nulls included, and notes whether any
     * parsed item has stat "1". For example, records with stats "2", "1" and a broken one give
     * [item, item, null] and report true. A JSONException from getJSONObject stops the loop,
     * returns the items parsed so far and skips notifying the listener.
     */
    private ArrayList<BagListInfo> buildList(JSONArray array) {
        ArrayList<BagListInfo> list = new ArrayList<>();
        boolean hasPending = false;

        try {
            for (int i = 0; i < array.length(); i++) {
                BagListInfo item = this.parseItem(array.getJSONObject(i));

                list.add(item);

                // The !hasPending test only avoids setting the flag again once it is found. The
                // loop still parses every record.
                if (!hasPending && item != null && "1".equals(item.getStat())) {
                    hasPending = true;
                }
            }

            // 通知是否存在未处理的物品
            if (listener != null) {
                listener.onUnhandledFound(hasPending);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Replaces both arrays, so every check mark returns to unchecked. It then redraws all rows,
     * including the footer.
     */
    public void setData(JSONArray dataArray) {
        this.dataArray = dataArray;
        this.bagList = this.buildList(dataArray);
        notifyDataSetChanged();
    }

    /**
     * Each record is put into dataArray and parsed into bagList in the same step, which keeps the
     * indices matched. Unlike setData, this does not report pending items. A JSONException part
     * way leaves the earlier records added and skips the redraw.
     */
    public void appendData(JSONArray data) {
        try {
            for (int i = 0; i < data.length(); i++) {
                this.dataArray.put(data.getJSONObject(i));
                this.bagList.add(this.parseItem(data.getJSONObject(i)));
            }

            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws only the last position, which getItemViewType treats as the footer. For example, 5
     * records give a count of 6, so position 5 is refreshed.
     */
    public void setFooterState(boolean isLoading, String loadingText) {
        this.isLoading = isLoading;
        this.loadingText = loadingText;

        notifyItemChanged(getItemCount() - 1);
    }

    // 最后一项为底部加载栏
    @Override
    public int getItemViewType(int position) {
        // The footer sits one past the last record. With 3 records the count is 4, and position 3
        // gets type 1, which onCreateViewHolder turns into the footer layout.
        if (position == getItemCount() - 1) {
            return 1;
        }

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any viewType other than 1 gets a bag row.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent, false);
            return new FooterViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_bag_list, parent, false);
            return new BagListViewHolder(view);
        }
    }

    /**
     * Reads fields from the raw record in dataArray, not from bagList. A missing key throws, and
     * the rest of that row's binding, including its listeners, is skipped. Every key parseItem
     * reads is read here as well, so a row that binds fully also has a non-null bagList entry.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof BagListViewHolder) {
            final BagListViewHolder bagHolder = (BagListViewHolder) holder;

            try {
                // Stored on the holder so the button and long-press handlers read the record now
                // bound at the moment they are clicked.
                bagHolder.item = dataArray.getJSONObject(i);
                final String stat = bagHolder.item.getString("stat");
                final String playId = bagHolder.item.getString("playid");
                final String uid = bagHolder.item.getString("uid");
                final String toyid = bagHolder.item.getString("toyid");
                final String result = bagHolder.item.getString("result");
                final String time = bagHolder.item.getString("time");
                final String name = bagHolder.item.getJSONObject("toy").getString("name");
                final String thumbnail = bagHolder.item.getJSONObject("toy").getString("thumbnail");
                String exchangeCoin = bagHolder.item.getJSONObject("toy").getString("exchange_coin");
                // isbox is required here even though parseItem does not read it, so a record can
                // parse and still fail to bind.
                int isBox = bagHolder.item.getJSONObject("toy").getInt("isbox");
                JSONObject packageObj = null;

                // When package is absent or JSON null, packageObj stays null, and stat "3" then
                // shows the packing state.
                if (!bagHolder.item.isNull("package")) {
                    packageObj = bagHolder.item.optJSONObject("package");
                }

                // thumbnail is appended to a fixed base address. The other adapters load their
                // image value as given.
                glide.load("http://h5.clawmachine.example/" + thumbnail).into(bagHolder.thumbnail);

                // Each branch sets the views it decides explicitly, because holders are recycled
                // across rows with different stats.
                if ("1".equals(stat)) {
                    bagHolder.checkBox.setButtonDrawable(R.drawable.radio);
                    bagHolder.exchangeButton.setVisibility(View.VISIBLE);
                    bagHolder.statText.setText("状态：未处理");
                    bagHolder.statText.setTextColor(Color.parseColor("#787878"));
                    // Only stat "1" restores the check mark, reading it from bagList at this
                    // holder's adapter position.
                    bagHolder.checkBox.setChecked(bagList.get(bagHolder.getAdapterPosition()).isChecked());
                    bagHolder.expressText.setVisibility(View.GONE);
                    bagHolder.plusBg.setVisibility(View.GONE);
                    bagHolder.toyWrapper.setVisibility(View.VISIBLE);
                    bagHolder.statText.setVisibility(View.VISIBLE);
                } else if ("2".equals(stat)) {
                    bagHolder.checkBox.setButtonDrawable(R.mipmap.icon_disable);
                    bagHolder.exchangeButton.setVisibility(View.INVISIBLE);
                    bagHolder.statText.setText("状态：已兑换");
                    bagHolder.statText.setTextColor(Color.parseColor("#787878"));
                    bagHolder.expressText.setVisibility(View.GONE);
                    bagHolder.plusBg.setVisibility(View.GONE);
                    bagHolder.toyWrapper.setVisibility(View.VISIBLE);
                    bagHolder.statText.setVisibility(View.GONE);
                } else if ("3".equals(stat)) {
                    bagHolder.checkBox.setButtonDrawable(R.mipmap.icon_disable);
                    bagHolder.exchangeButton.setVisibility(View.INVISIBLE);
                    bagHolder.statText.setTextColor(Color.parseColor("#ff7500"));

                    // A row counts as shipped only when package has a non-null express_company.
                    // express_no and plus must then be present, or the JSONException ends binding
                    // for this row.
                    if (packageObj != null && !packageObj.isNull("express_company")) {
                        bagHolder.statText.setText("状态：已发货");
                        bagHolder.expressText.setVisibility(View.VISIBLE);
                        bagHolder.expressText.setText(packageObj.getString("express_company") + "：" + packageObj.getString("express_no"));
                        String plusString = packageObj.getString("plus");

                        // An empty or null plus hides its background, so only a non-empty note is
                        // shown.
                        if (!TextUtils.isEmpty(plusString)) {
                            bagHolder.plusBg.setVisibility(View.VISIBLE);
                            bagHolder.plusText.setText(plusString);
                        } else {
                            bagHolder.plusBg.setVisibility(View.GONE);
                        }

                        // A shipped row replaces the toy block and status line with the express
                        // details.
                        bagHolder.toyWrapper.setVisibility(View.GONE);
                        bagHolder.statText.setVisibility(View.GONE);
                    } else {
                        bagHolder.statText.setText("状态：打包中");
                        bagHolder.expressText.setVisibility(View.GONE);
                        bagHolder.plusBg.setVisibility(View.GONE);
                        bagHolder.toyWrapper.setVisibility(View.VISIBLE);
                        bagHolder.statText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // For any other stat only these three views are reset.
                    bagHolder.plusBg.setVisibility(View.GONE);
                    bagHolder.toyWrapper.setVisibility(View.VISIBLE);
                    bagHolder.statText.setVisibility(View.VISIBLE);
                }

                // The listener is replaced on every bind. A change on a row whose stat is not "1"
                // is not recorded, so such rows never appear in getSelectedItems.
                bagHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if ("1".equals(stat)) {
                            bagList.get(bagHolder.getAdapterPosition()).setChecked(isChecked);
                        }
                    }
                });

                // 显示兑换按钮的文字
                if (isBox == 0) {
                    bagHolder.exchangeButton.setText("兑换");
                } else if (isBox == 1) {
                    bagHolder.exchangeButton.setText("开盒");
                }

                // The handler reads toy.isbox again at click time. A stat other than "1", or an
                // isbox other than 0 or 1, makes the click do nothing.
                bagHolder.exchangeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (listener != null) {
                                if ("1".equals(stat)) {
                                    if (bagHolder.item.getJSONObject("toy").getInt("isbox") == 0) {
                                        listener.onExchange(bagHolder.item);
                                    } else if (bagHolder.item.getJSONObject("toy").getInt("isbox") == 1) {
                                        listener.onOpenBox(bagHolder.item);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                bagHolder.nameText.setText(name);
                bagHolder.exchangeCoinText.setText(exchangeCoin);
                bagHolder.timeText.setText(time);

                // Returning true consumes the long press, so no ordinary click follows it.
                bagHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (listener != null) {
                            listener.onItemLongClick(bagHolder.item);
                        }

                        return true;
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (holder instanceof FooterViewHolder) {
            // The footer row is always bound. isLoading only switches it between VISIBLE and GONE,
            // and GONE takes up no space.
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            footerHolder.footerText.setText(this.loadingText);
            footerHolder.rootView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the footer even when the array is empty, so an empty bag still has a
        // count of 1.
        return dataArray == null ? 0 : dataArray.length() + 1;
    }

    public void setOnEventListener(BagListEventListener listener) {
        this.listener = listener;
    }

    /**
     * onExchange and onOpenBox come only from stat "1" rows, with toy.isbox 0 or 1 choosing
     * between them. onUnhandledFound comes only from buildList.
     */
    public interface BagListEventListener {
        void onExchange(JSONObject item);
        void onItemLongClick(JSONObject item);
        void onOpenBox(JSONObject item);
        void onUnhandledFound(boolean hasUnhandled);
    }

    /**
     * Looks up all child views once, when the row is created. item is reassigned on each bind.
     */
    static class BagListViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final View plusBg;
        public CheckBox checkBox;
        public ImageView thumbnail;
        public TextView nameText;
        public TextView exchangeCoinText;
        public TextView statText;
        public TextView timeText;
        public TextView exchangeButton;
        public TextView expressText;
        public TextView plusText;
        public final View toyWrapper;
        public JSONObject item;

        public BagListViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            nameText = itemView.findViewById(R.id.name);
            exchangeCoinText = itemView.findViewById(R.id.exchange_coin);
            statText = itemView.findViewById(R.id.stat);
            timeText = itemView.findViewById(R.id.time);
            exchangeButton = itemView.findViewById(R.id.exchange);
            expressText = itemView.findViewById(R.id.express);
            plusText = itemView.findViewById(R.id.plus);
            plusBg = itemView.findViewById(R.id.plus_bg);
            toyWrapper = itemView.findViewById(R.id.toy_wrapper);
            this.itemView = itemView;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}

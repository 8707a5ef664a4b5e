/*
 * Shows a list of rooms from a JSONArray, picking a row layout from each entry's "roomtype": 2
 * uses the train layout and TrainViewHolder, and any other value uses the room layout and
 * RoomViewHolder. Binding loads the thumbnail through the supplied Glide RequestManager with
 * rounded corners, then fills the text, status and label views from the entry's fields. Each bound
 * holder keeps its JSONObject, and a click hands that object to the listener set through
 * setOnEventListener. updateData swaps in a whole new array and rebinds every row.
 */
package com.evnerex.wawaji_android.activities.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.fragments.adapters.ViewHolder.RoomViewHolder;
import com.evnerex.wawaji_android.fragments.adapters.ViewHolder.TrainViewHolder;
import com.evnerex.wawaji_android.listeners.ClickListener;
import com.evnerex.wawaji_android.utils.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each element must be a JSONObject with the fields the bind methods read; a null array counts
     * as zero rows in getItemCount.
     */
    private JSONArray items;
    private RequestManager requestManager;
    /**
     * May stay null; the click handlers read this field when the click happens, so a listener set
     * after binding still receives clicks.
     */
    private OnItemClickListener listener;

    /**
     * 创建ItemAdapter，并接收显示所需要的初始化数据
     * @param items 要显示到列表中的JSONArray数据
     * @param requestManager Glide.with(context)的完整初始化结果，比如Glide.with(this)
     */
    public TopicListAdapter(JSONArray items, RequestManager requestManager) {
        this.items = items;
        this.requestManager = requestManager;
    }

    /**
     * 更新数据
     * @param items
     */
    public void updateData(JSONArray items) {
        // The reference is stored as passed, and notifyDataSetChanged redraws every row with no
        // diffing.
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Falls back to 1 when the entry has no "roomtype" or it can't be read as an int, so such
        // rows get the room layout.
        int viewType = 1;
        try {
            int type = items.getJSONObject(position).getInt("roomtype");
            viewType = type;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return viewType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only type 2 gets the train layout; 1, the fallback, and any other number such as 3 all
        // get the room layout.
        if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_train, parent, false);
            return new TrainViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_room, parent, false);
            return new RoomViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder ho, int position) {
        // Dispatches on the holder's class, which onCreateViewHolder chose from the same view
        // type.
        if (ho instanceof TrainViewHolder) {
            bindTrainViewHolder((TrainViewHolder) ho, position);
        } else {
            bindRoomViewHolder((RoomViewHolder) ho, position);
        }
    }

    private void bindRoomViewHolder(RoomViewHolder holder, int position) {
        try {
            // Kept on the holder so the click handler reports the entry this holder was last bound
            // to, not a stale position.
            holder.item = items.getJSONObject(position);

            // Rounds the corners, with radius R.dimen.x12 and margin 0.
            requestManager.load(holder.item.getString("thumbnail"))
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(
                            holder.roomImage.getContext().getResources().getDimensionPixelSize(R.dimen.x12),
                            0)))
                    .into(holder.roomImage);

            holder.roomName.setText(holder.item.getString("name") + "");
            holder.price.setText(holder.item.getString("cost"));
            // With "enable" "1", "stat" 1 shows the available icon and 2 the occupied icon, and
            // the mask is hidden; with "enable" "0" the maintenance text and icon show and the
            // mask covers the row.
            if (holder.item.getString("enable").equals("1")) {
                if (holder.item.getString("stat").equals("1")) {
                    holder.statusText.setText("空闲");
                    holder.statusIcon.setImageResource(R.mipmap.hall_room_list_available);
                } else if (holder.item.getString("stat").equals("2")) {
                    holder.statusText.setText("热抓中");
                    holder.statusIcon.setImageResource(R.mipmap.hall_room_list_occupied);
                }
                holder.maskImage.setVisibility(View.INVISIBLE);
            } else if (holder.item.getString("enable").equals("0")) {
                holder.statusText.setText("维护中");
                holder.statusIcon.setImageResource(R.mipmap.hall_room_list_unavailable);
                holder.maskImage.setVisibility(View.VISIBLE);
            }

            // 标签icon
            if (holder.item.has("label")) {
                String label = holder.item.getString("label");
                if ("1".equals(label)) {
                    holder.labelIcon.setVisibility(View.VISIBLE);
                    holder.labelIcon.setImageResource(R.mipmap.label_1);
                } else if ("2".equals(label)) {
                    holder.labelIcon.setVisibility(View.VISIBLE);
                    holder.labelIcon.setImageResource(R.mipmap.label_2);
                } else if ("3".equals(label)) {
                    holder.labelIcon.setVisibility(View.VISIBLE);
                    holder.labelIcon.setImageResource(R.mipmap.label_3);
                } else if ("4".equals(label)) {
                    holder.labelIcon.setVisibility(View.VISIBLE);
                    holder.labelIcon.setImageResource(R.mipmap.label_4);
                } else if ("5".equals(label)) {
                    holder.labelIcon.setVisibility(View.VISIBLE);
                    holder.labelIcon.setImageResource(R.mipmap.label_5);
                } else if ("6".equals(label)) {
                    holder.labelIcon.setVisibility(View.VISIBLE);
                    holder.labelIcon.setImageResource(R.mipmap.label_6);
                } else {
                    holder.labelIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.labelIcon.setVisibility(View.INVISIBLE);
            }

            // A missing or non-boolean "is_vip" throws here; any JSONException in this block skips
            // the steps after it, but the views set before it keep their new values.
            if (holder.item.getBoolean("is_vip")) {
                holder.hqgImage.setVisibility(View.VISIBLE);
            } else {
                holder.hqgImage.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set outside the try, so a room row is still clickable even when one of its fields fails
        // to parse.
        holder.rootView.setOnClickListener(new ClickListener() {
            @Override
            public void onViewClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.item);
                }
            }
        });
    }

    /**
     * Same flow as the room binding, with an online count in place of status, mask and VIP views.
     */
    private void bindTrainViewHolder(TrainViewHolder holder, int position) {
        try {
            holder.item = items.getJSONObject(position);

            requestManager.load(holder.item.getString("thumbnail"))
                    .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(
                            holder.roomImage.getContext().getResources().getDimensionPixelSize(R.dimen.x12),
                            0)))
                    .into(holder.roomImage);
            holder.roomName.setText(holder.item.getString("name"));
            holder.onlineText.setText(holder.item.getString("onplay") + "人在线");
            holder.priceText.setText(holder.item.getString("cost"));

            // 标签icon
            if (holder.item.has("label")) {
                String label = holder.item.getString("label");
                if ("1".equals(label)) {
                    holder.labelIcon.setVisibility(View.VISIBLE);
                    holder.labelIcon.setImageResource(R.mipmap.label_1);
                } else if ("2".equals(label)) {
                    holder.labelIcon.setVisibility(View.VISIBLE);
                    holder.labelIcon.setImageResource(R.mipmap.label_2);
                } else if ("3".equals(label)) {
                    holder.labelIcon.setVisibility(View.VISIBLE);
                    holder.labelIcon.setImageResource(R.mipmap.label_3);
                } else if ("4".equals(label)) {
                    holder.labelIcon.setVisibility(View.VISIBLE);
                    holder.labelIcon.setImageResource(R.mipmap.label_4);
                } else if ("5".equals(label)) {
                    holder.labelIcon.setVisibility(View.VISIBLE);
                    holder.labelIcon.setImageResource(R.mipmap.label_5);
                } else if ("6".equals(label)) {
                    holder.labelIcon.setVisibility(View.VISIBLE);
                    holder.labelIcon.setImageResource(R.mipmap.label_6);
                } else {
                    holder.labelIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.labelIcon.setVisibility(View.INVISIBLE);
            }
            // This handler sits inside the try, so it is attached only when every field read above
            // it parsed.
            holder.rootView.setOnClickListener(new ClickListener() {
                @Override
                public void onViewClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(holder.item);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null array gives 0 rows, so the adapter can be built before any data has loaded.
        return this.items == null ? 0 : this.items.length();
    }

    /**
     * 定义暴露出去的事件
     */
    public interface OnItemClickListener {
        /**
         * Receives the whole JSONObject bound to the clicked row, so the caller reads whatever
         * fields it needs.
         */
        void onItemClick(JSONObject item);
    }

    /**
     * 传入暴露事件的Listener
     * @param listener
     */
    public void setOnEventListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}

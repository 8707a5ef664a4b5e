/*
 * Shows rooms from a JSONArray, one JSONObject per row, and passes a tapped row to a
 * RoomsListFragment.OnRoomClickListener. RecyclerView's create and bind callbacks hand off to
 * createHolder and bindHolder. Binding reads the nested toy object for the image, name and cost,
 * then reads the enable, stat and label strings to set the status, mask and label views. The
 * holder keeps the bound JSONObject in its room field, and the click handler reads that field when
 * the row is tapped. setItems swaps the whole array and redraws every row.
 */
package com.evnerex.wawaji_android.fragments.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.fragments.RoomsListFragment;
import com.evnerex.wawaji_android.listeners.ClickListener;
import com.evnerex.wawaji_android.utils.CornerTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} that can display a {@link JSONObject} and makes a call to the
 * specified {@link RoomsListFragment.OnRoomClickListener}.
 *
 */
public class MyRoomRecyclerViewAdapter extends RecyclerView.Adapter<MyRoomRecyclerViewAdapter.ViewHolder> {

    /**
     * Replaced as a whole by setItems; it may be null, and getItemCount then reports zero rows.
     */
    private JSONArray items;
    /**
     * May be null; the click handler checks for this, so taps do nothing when no listener is
     * given.
     */
    private final RoomsListFragment.OnRoomClickListener listener;
    private final RequestManager requestManager;

    /**
     * Both callbacks delegate to public methods, so the same create and bind steps can also be
     * called directly.
     */
    @Override
    public void onBindViewHolder(MyRoomRecyclerViewAdapter.ViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public MyRoomRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public MyRoomRecyclerViewAdapter(RequestManager manager, JSONArray items, RoomsListFragment.OnRoomClickListener listener) {
        this.items = items;
        this.listener = listener;
        this.requestManager = manager;
    }

    /**
     * Keeps the new array by reference and calls notifyDataSetChanged, which rebinds every visible
     * row instead of animating single changes; passing null empties the list.
     */
    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public MyRoomRecyclerViewAdapter.ViewHolder createHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the RecyclerView's layout
        // params, while RecyclerView does the attaching itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_room, parent, false);
        return new MyRoomRecyclerViewAdapter.ViewHolder(view);
    }

    /**
     * A JSONException, such as a missing toy, name, cost, enable or stat key, stops binding at
     * that step and is only logged, so the later views keep what an earlier bind set on this
     * recycled holder.
     */
    public void bindHolder(final MyRoomRecyclerViewAdapter.ViewHolder holder, int position) {
        try {
            holder.room = items.getJSONObject(position);

            // The toy's thumbnail2 path is appended to a fixed base URL, and the image is loaded
            // into roomImage through CornerTransformation with dimension x12 and CornerType.TOP.
            requestManager.load("http://h5.app.example/" + holder.room.getJSONObject("toy").getString("thumbnail2"))
                    .apply(RequestOptions.bitmapTransform(new CornerTransformation(holder.roomImage.getContext(), R.dimen.x12, CornerTransformation.CornerType.TOP)))
                    .into(holder.roomImage);

            holder.roomName.setText("" + holder.room.getJSONObject("toy").getString("name"));
            holder.priceText.setText(holder.room.getJSONObject("toy").getString("cost"));

            //改变游戏房间状态
            if (holder.room.getString("enable").equals("1")) {
                //游戏状态正常，显示房间空闲或占用
                if (holder.room.getString("stat").equals("1")) {
                    //显示空闲
                    holder.statusText.setText("空闲");
                    // Only stat values "1" and "2" are matched; any other stat, like an enable
                    // value other than "0" or "1", leaves the status text and icon as an earlier
                    // bind left them.
                    holder.statusIcon.setImageResource(R.mipmap.hall_room_list_available);
                } else if (holder.room.getString("stat").equals("2")) {
                    //显示游戏中
                    holder.statusText.setText("游戏中");
                    holder.statusIcon.setImageResource(R.mipmap.hall_room_list_occupied);
                }

                //隐藏遮罩
                holder.maskImage.setVisibility(View.INVISIBLE);
            }
            else if (holder.room.getString("enable").equals("0")) {
                //游戏状态不可用，显示游戏机状态是“维护中”
                holder.statusText.setText("维护中");
                // Both enable branches set the mask explicitly, which matters because holders are
                // reused across rooms.
                holder.statusIcon.setImageResource(R.mipmap.hall_room_list_unavailable);

                //显示遮罩
                holder.maskImage.setVisibility(View.VISIBLE);
            }

            // "0" or a missing key hides the label and "1" to "5" show label_1 to label_5; any
            // other value leaves the label as it was.
            if (holder.room.has("label")) {
                // getString coerces a numeric value to its string form, so a label of 3 matches
                // "3".
                final String label = holder.room.getString("label");
                if ("0".equals(label)) {
                    holder.labelImage.setVisibility(View.INVISIBLE);
                } else if ("1".equals(label)) {
                    holder.labelImage.setVisibility(View.VISIBLE);
                    holder.labelImage.setImageResource(R.mipmap.label_1);
                } else if ("2".equals(label)) {
                    holder.labelImage.setVisibility(View.VISIBLE);
                    holder.labelImage.setImageResource(R.mipmap.label_2);
                } else if ("3".equals(label)) {
                    holder.labelImage.setVisibility(View.VISIBLE);
                    holder.labelImage.setImageResource(R.mipmap.label_3);
                } else if ("4".equals(label)) {
                    holder.labelImage.setVisibility(View.VISIBLE);
                    holder.labelImage.setImageResource(R.mipmap.label_4);
                } else if ("5".equals(label)) {
                    holder.labelImage.setVisibility(View.VISIBLE);
                    holder.labelImage.setImageResource(R.mipmap.label_5);
                }
            } else {
                holder.labelImage.setVisibility(View.INVISIBLE);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Attached on every bind, even when the JSON failed, replacing the previous handler. The
        // handler reads holder.room when tapped, so it sends whatever room is bound to the holder
        // at that time.
        holder.rootView.setOnClickListener(new ClickListener() {
            @Override
            public void onViewClick(View v) {
                if (null != listener) {
                    listener.onItemClick(holder.room);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null array counts as empty, so the adapter can be built before any data arrives.
        return items == null ? 0 : items.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final ImageView roomImage;
        public final TextView roomName;
        public final TextView priceText;
        public final ImageView statusIcon;
        public final TextView statusText;
        public final ImageView labelImage;
        public final ImageView maskImage;

        /**
         * Set by bindHolder and read by the click handler; it is null until the first bind.
         */
        public JSONObject room;

        public ViewHolder(View view) {
            super(view);

            rootView = view;

            roomImage = view.findViewById(R.id.room_image);
            roomName = view.findViewById(R.id.room_name);
            priceText = view.findViewById(R.id.price);
            statusIcon = view.findViewById(R.id.status_icon);
            statusText = view.findViewById(R.id.status);
            // itemView is the view passed to super, so this lookup uses the same root as the
            // others.
            labelImage = itemView.findViewById(R.id.label);
            maskImage = view.findViewById(R.id.img_mask);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}

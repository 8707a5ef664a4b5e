/*
 * Shows the hall's room list from a JSONArray. Each room has a nested toy object (thumbnail, name,
 * cost) and the flags enable and stat. A row shows the toy's image, name and cost, plus a status
 * text, icon and mask overlay chosen from those flags. Clicks pass the room JSON to the listener,
 * and updateRooms swaps in a new array and redraws all rows.
 */
package com.evnerex.wawaji_android.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRoomRecyclerViewAdapter extends RecyclerView.Adapter<MyRoomRecyclerViewAdapter.ViewHolder> {

    private JSONArray rooms;
    private final RoomsListFragment.OnRoomClickListener listener;

    public MyRoomRecyclerViewAdapter(JSONArray items, RoomsListFragment.OnRoomClickListener listener) {
        this.rooms = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_room, parent, false);
        return new ViewHolder(view);
    }

    public void updateRooms(JSONArray rooms) {
        this.rooms = rooms;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        try {
            // Stored on the holder so the click handler reads the room currently bound.
            holder.roomItem = rooms.getJSONObject(position);
            // The toy's thumbnail path is appended to a fixed host prefix, with no placeholder
            // while it loads.
            Glide.with(MainActivity.instance)
                    .load("http://h5.clawgame.example/" +
                            holder.roomItem.getJSONObject("toy").getString("thumbnail"))
                    .into(holder.roomImage);
            holder.roomName.setText(holder.roomItem.getJSONObject("toy").getString("name"));
            // cost is shown as the raw string, with no unit added.
            holder.priceText.setText(holder.roomItem.getJSONObject("toy").getString("cost"));

            // 依据 enable=0 / 1 此为 是否维护
            if (holder.roomItem.getString("enable").equals("1")) {
                //根据stat的数值判断房间状态，1: 空闲, 2: 游戏中
                if (holder.roomItem.getString("stat").equals("1")) {
                    // A stat other than "1" or "2" leaves the status text and icon from the row's
                    // previous binding.
                    holder.statusText.setText("空闲");
                    holder.statusIcon.setImageResource(R.mipmap.hall_room_list_available);
                } else if (holder.roomItem.getString("stat").equals("2")) {
                    holder.statusText.setText("游戏中");
                    holder.statusIcon.setImageResource(R.mipmap.hall_room_list_occupied);
                }
                // Enabled rooms always hide the mask, whatever their stat is.
                holder.maskImage.setVisibility(View.INVISIBLE);
            } else if (holder.roomItem.getString("enable").equals("0")) {
                holder.statusText.setText("维护中");
                holder.statusIcon.setImageResource(R.mipmap.hall_room_list_unavailable);
                // A room under maintenance keeps its mask visible until an enabled room is bound
                // to this row.
                holder.maskImage.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The click fires for rooms under maintenance too; only the listener can tell them apart,
        // by reading the JSON.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onItemClick(holder.roomItem);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // rooms must be non-null, since its length is read directly.
        return rooms.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final ImageView roomImage;
        public final TextView roomName;
        public final TextView priceText;
        public final ImageView statusIcon;
        public final TextView statusText;
        public final ImageView maskImage;
        public JSONObject roomItem;

        public ViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.roomImage = view.findViewById(R.id.room_image);
            this.roomName = view.findViewById(R.id.room_name);
            this.priceText = view.findViewById(R.id.price);
            this.statusIcon = view.findViewById(R.id.status_icon);
            this.statusText = view.findViewById(R.id.status);
            this.maskImage = view.findViewById(R.id.img_mask);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}

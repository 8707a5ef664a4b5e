/*
 * Caches the views of one train room row found by id at construction: image, name, label, online
 * text and price text. It also has a mutable item for the row's JSONObject. Unlike RankViewHolder
 * and RoomViewHolder, it keeps the inherited toString.
 */
package com.evnerex.wawaji_android.fragments.adapters.ViewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;

import org.json.JSONObject;

public class TrainViewHolder extends RecyclerView.ViewHolder {
    public final ImageView roomImage;
    public final TextView roomName;
    public final ImageView labelIcon;
    public final TextView onlineText;
    /**
     * Null until bound; overwritten on each bind.
     */
    public JSONObject item;
    public final View rootView;
    public final TextView priceText;

    public TrainViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        roomImage = itemView.findViewById(R.id.room_image);
        roomName = itemView.findViewById(R.id.room_name);
        labelIcon = itemView.findViewById(R.id.label);
        onlineText = itemView.findViewById(R.id.online);
        priceText = itemView.findViewById(R.id.price);
    }
}

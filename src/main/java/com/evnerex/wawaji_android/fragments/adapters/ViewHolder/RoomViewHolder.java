/*
 * Holds the views of one room row, found once by id so that binding code does not repeat
 * findViewById. The views are an image, a name, a price, a status icon and text, a label, and two
 * overlay images. item is the only non-final field and carries the JSONObject of the row being
 * shown.
 */
package com.evnerex.wawaji_android.fragments.adapters.ViewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;

import org.json.JSONObject;

public class RoomViewHolder extends RecyclerView.ViewHolder {
    public final ImageView hqgImage;
    public final TextView roomName;
    public final ImageView roomImage;
    public final TextView statusText;
    public final ImageView statusIcon;
    public final TextView price;
    public final ImageView labelIcon;
    public final ImageView maskImage;
    /**
     * It is null until the holder is first bound and is replaced on each later bind.
     */
    public JSONObject item;
    public final View rootView;

    public RoomViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        roomImage = itemView.findViewById(R.id.room_image);
        roomName = itemView.findViewById(R.id.room_name);
        price = itemView.findViewById(R.id.price);
        statusIcon = itemView.findViewById(R.id.status_icon);
        // statusText maps to the id "status" and statusIcon to "status_icon", so the field names
        // do not mirror the ids.
        statusText = itemView.findViewById(R.id.status);
        labelIcon = itemView.findViewById(R.id.label);
        hqgImage = itemView.findViewById(R.id.img_hqg);
        maskImage = itemView.findViewById(R.id.img_mask);
    }

    /**
     * Adds nothing to the default ViewHolder description.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}

/*
 * Caches the views of one ranking row, looked up once by id from the inflated item view, plus a
 * mutable slot for the JSONObject the row currently shows. Every view reference is final except
 * vipIcon.
 */
package com.evnerex.wawaji_android.fragments.adapters.ViewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;

import org.json.JSONObject;

public class RankViewHolder extends RecyclerView.ViewHolder {
    public final TextView ranksNth;
    /**
     * Reassigned by the binding code; it stays null until the first bind.
     */
    public JSONObject item;
    public final View rootView;
    public final TextView rankCount;
    public ImageView vipIcon;
    public final ImageView avatar;
    public final ImageView ranksNthBadge;
    public final TextView userName;

    public RankViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        ranksNth = itemView.findViewById(R.id.ranks_nth);
        ranksNthBadge = itemView.findViewById(R.id.ranks_nth_badge);
        avatar = itemView.findViewById(R.id.rank_list_avatar);
        userName = itemView.findViewById(R.id.rank_user_name);
        rankCount = itemView.findViewById(R.id.rank_count);
        // findViewById returns null for an id the layout lacks, so any field can be null if the
        // layout omits that id.
        vipIcon = itemView.findViewById(R.id.vip);
    }

    /**
     * Returns the default ViewHolder description unchanged.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}

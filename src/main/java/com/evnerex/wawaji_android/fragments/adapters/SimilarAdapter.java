/*
 * Binds a JSONArray of room objects to RecyclerView rows. Each row shows a rounded thumbnail,
 * loaded through the supplied Glide RequestManager, and a status icon chosen from the object's
 * "stat" field. The array is read by index at bind time, so setItems swaps the whole list and
 * redraws every row. Each holder keeps the JSONObject it was last bound to, and a row tap passes
 * that object to the registered OnEventListener, if there is one.
 */
package com.evnerex.wawaji_android.fragments.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimilarAdapter extends RecyclerView.Adapter<SimilarAdapter.SimilarViewHolder> {
    private RequestManager requestManager;
    /**
     * May be null; getItemCount then reports zero rows and no bind happens.
     */
    private JSONArray items;
    private OnEventListener onEventListener;

    public SimilarAdapter(JSONArray items, RequestManager requestManager) {
        this.items = items;
        this.requestManager = requestManager;
    }

    public void setItems(JSONArray items) {
        this.items = items;
        // No per-item change is reported, so the full refresh is what makes rows show the new
        // array instead of the old one.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SimilarViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.recycler_similar, viewGroup, false);
        SimilarViewHolder holder = new SimilarViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SimilarViewHolder similarViewHolder, int i) {
        // getJSONObject and getString throw on a missing index or key; the exception is only
        // printed and the rest of this bind is skipped.
        try {
            similarViewHolder.item = items.getJSONObject(i);

            // The corner radius is resolved in pixels from the x12 dimension on each bind, through
            // the thumbnail's own context.
            int cornerRadius = similarViewHolder.thumbnail
                    .getContext()
                    .getResources()
                    .getDimensionPixelSize(R.dimen.x12);
            requestManager.load(similarViewHolder.item.getString("thumbnail"))
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(cornerRadius)))
                    .into(similarViewHolder.thumbnail);
            // Only the exact string "2" picks similar_gaming; any other value, such as "1" or "",
            // picks similar_free. Both branches set the icon, so a recycled holder never keeps the
            // previous row's icon.
            if (TextUtils.equals("2", similarViewHolder.item.getString("stat"))) { // 游戏中
                similarViewHolder.statusIcon.setImageResource(R.mipmap.similar_gaming);
            } else {
                similarViewHolder.statusIcon.setImageResource(R.mipmap.similar_free);
            }


            // The listener reads holder.item when tapped, so it reports the object most recently
            // bound to this holder, not the one from an earlier bind.
            similarViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onEventListener != null) onEventListener.onItemClick(similarViewHolder.item);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.length();
    }

    public void setOnEventListener(OnEventListener onEventListener) {
        this.onEventListener = onEventListener;
    }

    static class SimilarViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView statusIcon;
        View rootView;
        JSONObject item;

        public SimilarViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            thumbnail = itemView.findViewById(R.id.thumbnail);
            statusIcon = itemView.findViewById(R.id.status);
        }
    }

    public static interface OnEventListener {
        void onItemClick(JSONObject roomInfo);
    }
}

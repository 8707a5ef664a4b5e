/*
 * Turns a JSONArray of browser entries into a list of BrowserItem objects and shows each one as a
 * row with a title, a summary, a rounded thumbnail and a click callback. parseItems runs in the
 * constructor and again on every updateItems call, and each call replaces the whole list. It also
 * inserts two fixed local banner items, tagged "0" and "1" in their last constructor argument.
 * onBindViewHolder reads that tag back through getViewUrl to pick a bundled image instead of a
 * remote thumbnail.
 */
package com.evnerex.wawaji_android.fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.data.BrowserItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowerRecyclerViewAdapter
        extends RecyclerView.Adapter<BrowerRecyclerViewAdapter.BrowserViewHolder> {

    private Context context;
    private ArrayList<BrowserItem> items;
    /**
     * May be null; the row click handler checks for null before calling it.
     */
    private final BrowserFragment.BrowserItemListener listener;

    public BrowerRecyclerViewAdapter(Context context, JSONArray jsonArray,
                              BrowserFragment.BrowserItemListener listener) {
        this.context = context;
        this.listener = listener;

        this.items = parseItems(jsonArray);
    }

    /**
     * Example: sorts 150, 120, 80, 90 give [150, 120, banner0, banner1, 80, 90]; sorts 150, 120
     * give [150, 120, banner0, banner1]; an empty array gives only the two banners. A
     * JSONException returns the items collected so far, and the banners are left out if the
     * failure comes before they were added.
     */
    private ArrayList<BrowserItem> parseItems(JSONArray jsonArray) {
        ArrayList<BrowserItem> items = new ArrayList<>();

        // The two banner items go in front of the first item whose sort is below 100,
        // or at the end when there is no such item
        boolean hasProcessPos = false;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // sort arrives as a string and is parsed to an int before it is compared with 100.
                if (Integer.valueOf(jsonArray.getJSONObject(i).getString("sort")) < 100) {
                    // This flag makes sure the banners go in only once, even when many later
                    // entries also sort below 100.
                    if (!hasProcessPos) {
                        // The last argument fills the viewurl slot, which onBindViewHolder uses as
                        // a type tag; id, thumbnail and sort stay empty.
                        items.add(new BrowserItem("",
                                "邀请好友，双方都可以获得66娃娃币！",
                                "长期有效",
                                "",
                                "",
                                "0"));
                        items.add(new BrowserItem("",
                                "寒寒冬季冻得慌，求各路大侠送温暖。",
                                "长期有效",
                                "",
                                "",
                                "1"));
                        hasProcessPos = true;
                    }
                    items.add(parseItem(jsonArray.getJSONObject(i)));
                } else {
                    items.add(parseItem(jsonArray.getJSONObject(i)));
                }
            }
            // Covers the case where no entry sorted below 100, including an empty array.
            if (!hasProcessPos) {
                items.add(new BrowserItem("",
                        "邀请好友，双方都可以获得66娃娃币！",
                        "长期有效",
                        "",
                        "",
                        "0"));
                items.add(new BrowserItem("",
                        "寒寒冬季冻得慌，求各路大侠送温暖。",
                        "长期有效",
                        "",
                        "",
                        "1"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Rebuilds the whole list, banners included, and redraws every row without item-level change
     * events.
     */
    public void updateItems(JSONArray jsonArray) {
        this.items = parseItems(jsonArray);
        notifyDataSetChanged();
    }

    @Override
    public BrowserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_browser_list, parent, false);
        return new BrowserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BrowserViewHolder holder, int position) {
        // Storing the item on the holder lets the click handler read whatever item is bound now,
        // since holders are recycled.
        holder.item = items.get(position);

        holder.title.setText(holder.item.getTitle());
        holder.summary.setText(holder.item.getResume());
        // Tag "0" and tag "1" load bundled images, and any other value loads the entry's thumbnail
        // path appended to a fixed host prefix. A server entry whose viewurl is "0" or "1" also
        // gets the bundled image.
        String type = holder.item.getViewUrl();
        if ("0".equals(type)) {
            Glide.with(context)
                    .load(R.mipmap.thumbnail_invite)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(12)))
                    .into(holder.thumbnail);
        } else if ("1".equals(type)) {
            Glide.with(context)
                    .load(R.mipmap.thumbnail_upay)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(12)))
                    .into(holder.thumbnail);
        } else {
            Glide.with(context)
                    .load("http://h5.clawgame.example/" + holder.item.getThumbnail())
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(12)))
                    .into(holder.thumbnail);
        }

        // getAdapterPosition is read when the click happens, so the reported position is current
        // even if rows shifted after binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onItemClick(holder.item, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * getString throws when any of the six keys is missing. That exception ends parseItems early.
     */
    private BrowserItem parseItem(JSONObject jsonObject) throws JSONException {
        String id = jsonObject.getString("id");
        String title = jsonObject.getString("title");
        String summary = jsonObject.getString("resume");
        String thumbnail = jsonObject.getString("thumbnail");
        String sort = jsonObject.getString("sort");
        String viewurl = jsonObject.getString("viewurl");
        return new BrowserItem(id, title, summary, thumbnail, sort, viewurl);
    }

    static class BrowserViewHolder extends RecyclerView.ViewHolder {

        public BrowserItem item;
        public ImageView thumbnail;
        public TextView title;
        public TextView summary;
        public final View itemView;

        public BrowserViewHolder(View view) {
            super(view);
            this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            this.title = (TextView) view.findViewById(R.id.title);
            // The summary text goes into the view with id time.
            this.summary = (TextView) view.findViewById(R.id.time);
            this.itemView = view;
        }
    }
}

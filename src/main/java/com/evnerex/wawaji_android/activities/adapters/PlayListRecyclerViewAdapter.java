/*
 * Shows a paged list of play records from a JSONArray, with a footer row after the last record.
 * Each play row shows the toy's thumbnail and name, the time, the play number, a success or
 * failure label, and an appeal button. The button's text, colour and visibility come from the
 * record's "challenge" and "roomtype" fields. Tapping the button passes the record to the
 * PlayItemListener only while the record is unchallenged. setPlayList, appendPlayList and
 * setFooterState change the data or the footer and refresh the view, and the footer is always the
 * last position.
 */
package com.evnerex.wawaji_android.activities.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.PlayListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private JSONArray playList;
    private final RequestManager imageLoader;
    /**
     * May be null; the click handler checks this before calling it.
     */
    private PlayListActivity.PlayItemListener listener;

    private boolean footerVisible = false;
    private String footerText = "加载中...";

    public PlayListRecyclerViewAdapter(RequestManager imageLoader, JSONArray playList, PlayListActivity.PlayItemListener listener) {
        this.playList = playList;
        this.imageLoader = imageLoader;
        this.listener = listener;
    }

    public void setPlayList(JSONArray playList) {
        this.playList = playList;
        notifyDataSetChanged();
    }

    /**
     * Adds the records to the current array in order, then refreshes once. A non-object entry ends
     * the loop and skips the refresh.
     */
    public void appendPlayList(JSONArray records) {
        try {
            for (int i = 0; i < records.length(); i++) {
                JSONObject item = records.getJSONObject(i);
                playList.put(item);
            }
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFooterState(boolean visible, String text) {
        footerVisible = visible;
        footerText = text;
        // Rebinds the last position, which is always the footer. With 20 plays that is position
        // 20.
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to length-1 are play rows; position length is the footer.
        if (position == getItemCount() - 1)
            return 1;
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_view, parent, false);
            return new PlayFooterViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_item_play_list, parent, false);
            return new PlayItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PlayItemViewHolder) {
            try {
                final PlayItemViewHolder itemHolder = (PlayItemViewHolder) holder;
                // The footer position never reaches this branch, so the index always falls inside
                // the array.
                itemHolder.item = playList.getJSONObject(position);

                String playid = itemHolder.item.getString("playid");
                itemHolder.item.getString("toyid");
                // These are final so that the click listener created below can capture the values
                // read at bind time.
                final String result = itemHolder.item.getString("result");
                final String challenge = itemHolder.item.getString("challenge");
                String time = itemHolder.item.getString("time");

                String toyname = itemHolder.item.getJSONObject("toy").getString("name");
                String toyimg = itemHolder.item.getJSONObject("toy").getString("thumbnail");
                final String toychannel = itemHolder.item.getString("roomtype");

                // The toy thumbnail path is joined to a fixed host prefix, as in the package list.
                imageLoader.load("http://h5.app-server.example/" + toyimg).into(itemHolder.thumbnail);
                itemHolder.nameView.setText(toyname);
                itemHolder.timeView.setText(time);
                itemHolder.playIdView.setText("游戏编号:" + playid);

                // Only the value "1" counts as success and is drawn in orange (argb 255, 255, 117,
                // 0). Any other value, including a missing one, gets the failure text in grey
                // (255, 143, 144, 144).
                if ("1".equals(result)) {
                    itemHolder.resultView.setText("抓取成功");
                    itemHolder.resultView.setTextColor(Color.argb(255, 255, 117, 0));
                } else {
                    itemHolder.resultView.setText("未抓取成功");
                    itemHolder.resultView.setTextColor(Color.argb(255, 143, 144, 144));
                }

                // A challenge value of "0" gives the blue appeal button. Any other value gives the
                // grey "already appealed" style.
                if ("0".equals(challenge)) {
                    itemHolder.challengeButton.setText("申诉");
                    itemHolder.challengeButton.setBackgroundResource(R.drawable.btn_bg_blue);
                } else {
                    itemHolder.challengeButton.setText("已申诉");
                    itemHolder.challengeButton.setBackgroundResource(R.drawable.btn_bg_grey);
                }

                // A new listener is set on every bind, so a recycled holder does not keep the
                // previous row's captured challenge value.
                itemHolder.challengeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The challenge value is the one captured at bind. itemHolder.item is read
                        // at click time and holds the record this holder was last bound to.
                        if (listener != null) {
                            if ("0".equals(challenge)) {
                                listener.onItemClick(itemHolder.item);
                            }
                        }
                    }
                });

                // A roomtype of "2" hides the button. Setting visibility on both branches keeps
                // recycled rows from carrying over the other state.
                if ("2".equals(toychannel)) {
                    itemHolder.challengeButton.setVisibility(View.GONE);
                } else {
                    itemHolder.challengeButton.setVisibility(View.VISIBLE);
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else if (holder instanceof PlayFooterViewHolder) {
            PlayFooterViewHolder footerHolder = (PlayFooterViewHolder) holder;
            footerHolder.footerText.setText(footerText);
            // The footer's visibility follows the shared footerVisible flag on every bind.
            footerHolder.rootView.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // One row per record plus the footer. A null array gives no rows at all.
        return playList == null ? 0 : playList.length() + 1;
    }

    static class PlayItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView nameView;
        public TextView timeView;
        public TextView playIdView;
        public TextView resultView;
        public TextView challengeButton;

        public JSONObject item;
        public final View itemView;

        public PlayItemViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            nameView = (TextView) view.findViewById(R.id.name);
            timeView = (TextView) view.findViewById(R.id.time);
            playIdView = (TextView) view.findViewById(R.id.playid);
            resultView = (TextView) view.findViewById(R.id.result);
            challengeButton = (TextView) view.findViewById(R.id.challenge);
            itemView = view;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    static class PlayFooterViewHolder extends RecyclerView.ViewHolder {
        public TextView footerText;
        public final View rootView;

        public PlayFooterViewHolder(View view) {
            super(view);
            rootView = view;
            footerText = (TextView) view.findViewById(R.id.footer);
        }
    }
}

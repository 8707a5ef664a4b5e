/*
 * Shows one topic: topics/getinfo is fetched for the topicid extra to set the header name and
 * banner image and fill a two-column grid of rooms. Clicking a room routes it by roomtype: types 2
 * and 3 open TrainGameActivity. Any other room is refused while under maintenance, sent to
 * TimeLimitActivity when time-limited, or opened directly through startGame. TimeLimitActivity
 * runs for result code 256, and a returned toyid repeats the time-limit-or-game choice after a 500
 * ms delay. The clickable flag blocks grid clicks until that delayed start runs.
 */
package com.evnerex.wawaji_android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.adapters.TopicListAdapter;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.views.CustomToast;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicListActivity extends BaseActivity {
    private String topicId;

    private RequestManager requestManager;
    private RecyclerView recycler;
    private TopicListAdapter topicAdapter;
    private TextView header;
    private ImageView banner;

    /**
     * False only during the 500 ms wait after a result, so a grid tap cannot start a second screen
     * alongside the delayed one.
     */
    private boolean clickable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_list);

        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        header = findViewById(R.id.header);
        banner = findViewById(R.id.banner);
        requestManager = Glide.with(this);

        topicId = getIntent().getStringExtra("topicid");

        recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new GridLayoutManager(this, 2));
        topicAdapter = new TopicListAdapter(new JSONArray(), requestManager);
        recycler.setAdapter(topicAdapter);
        initAdapterListener();

        loadTopic();
    }

    private void initAdapterListener() {
        topicAdapter.setOnEventListener(new TopicListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject roomInfo) {
                try {
                    // Taps during that wait are ignored without feedback.
                    if (!clickable) return;
                    int roomType = roomInfo.getInt("roomtype");
                    Intent intent;

                    // Types 3 and 2 both open TrainGameActivity with the same trainid and cost
                    // extras.
                    if (roomType == 3) {
                        intent = new Intent(TopicListActivity.this, TrainGameActivity.class);
                        intent.putExtra("trainid", roomInfo.getString("trainid"));
                        intent.putExtra("cost", roomInfo.getString("cost"));
                        startActivity(intent);
                    } else if (roomType == 2) {
                        intent = new Intent(TopicListActivity.this, TrainGameActivity.class);
                        intent.putExtra("trainid", roomInfo.getString("trainid"));
                        intent.putExtra("cost", roomInfo.getString("cost"));
                        startActivity(intent);
                    } else {
                        // An enable value of 0 shows a maintenance toast and stops; any other
                        // value lets the room open.
                        if (roomInfo.getString("enable").equals("0")) {
                            CustomToast.makeText(TopicListActivity.this, "维护中，请稍后",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // TextUtils.equals also accepts null, so a null flag simply counts as not
                        // time-limited.
                        if (TextUtils.equals("1", roomInfo.getString("time_limit_enable"))) {
                            intent = new Intent(TopicListActivity.this, TimeLimitActivity.class);
                        } else {
                            startGame(roomInfo.getString("toy_id"));
                            return;
                        }
                        intent.putExtra("toyid", roomInfo.getString("toy_id"));
                        // Request code 256 is the one onActivityResult checks for.
                        startActivityForResult(intent, 256);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result that carries a toyid continues; a cancelled or empty result
        // changes nothing.
        if (requestCode == 256 && resultCode == RESULT_OK
                && data != null && data.hasExtra("toyid")) {
            final String toyId = data.getStringExtra("toyid");
            // The returned time_limit_enable flag decides whether TimeLimitActivity opens again or
            // the game starts directly, mirroring the choice made on a grid click.
            if (TextUtils.equals("1", data.getStringExtra("time_limit_enable"))) {
                final Intent intent = new Intent(this, TimeLimitActivity.class);
                intent.putExtra("toyid", toyId);
                clickable = false;
                // The start is delayed 500 ms on the grid's handler, and clickable is restored
                // only after it has run.
                recycler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivityForResult(intent, 256);
                        clickable = true;
                    }
                }, 500);
            } else {
                clickable = false;
                recycler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startGame(toyId);
                        clickable = true;
                    }
                }, 500);
            }
        }
    }

    /** Opens the toy's claw room as the hall does: its room by toyid, then MainActivity.startGame. */
    private void startGame(String toyId) {
        RequestParams params = new RequestParams();
        params.put("toyid", toyId);
        ApiClient.post("rooms/getinfo", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // A response without data throws, which is only logged, so no room opens.
                    MainActivity.startGame(response.getJSONObject("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadTopic() {
        RequestParams params = new RequestParams();
        params.put("topicid", topicId);
        ApiClient.post("topics/getinfo", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // The whole topic comes from data.topic. A missing key skips every step after
                    // it; for example, a missing banner also leaves the grid empty.
                    JSONObject topicInfo = response.getJSONObject("data").getJSONObject("topic");
                    header.setText(topicInfo.getString("name"));
                    requestManager.load(topicInfo.getString("banner"))
                            .into(banner);
                    JSONArray rooms = topicInfo.getJSONArray("rooms");
                    // The grid is filled only after the name and banner have been set from the
                    // same response.
                    topicAdapter.updateData(rooms);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

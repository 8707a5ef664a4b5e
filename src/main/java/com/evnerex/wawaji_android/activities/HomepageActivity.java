/*
 * Shows another user's profile page. Name, avatar and an initial like state come from the
 * launching Intent, while counts, like state and the grid of caught items come from the
 * "users/homepage" request. onCreate reads the extras before setupViews, which needs them, and
 * only then calls loadPage(1), whose response overwrites the like state and counts. Tapping the
 * like icon or count calls toggleLike, which posts "likes/do" or "likes/undo" depending on
 * likeState. On success it reloads page 1 and posts a LikeChangedEvent on the default EventBus.
 */
package com.evnerex.wawaji_android.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.adapters.HomepageRecyclerViewAdapter;
import com.evnerex.wawaji_android.decorations.GridLayoutSpacesItemDecoration;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.CircleTransformation;
import com.evnerex.wawaji_android.utils.GlideUtils;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.evnerex.wawaji_android.events.LikeChangedEvent;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomepageActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private HomepageRecyclerViewAdapter adapter;
    private String userId;//用户id
    private String userName;//用户昵称
    private String avatarUrl;//用户头像地址
    private int likeState;//点赞状态，0为未赞，1为已赞
    /**
     * Both counts are kept as the strings the server returned, shown as-is, and replaced on every
     * loadPage response.
     */
    private String catchCount;
    private String likeCount;

    private TextView noDataView;
    /**
     * One Glide RequestManager bound to this activity, shared by the avatar load and the adapter.
     */
    private RequestManager requestManager;
    private ImageView likeImage;
    private TextView likeCountView;
    private TextView catchCountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);

        ((TextView) findViewById(R.id.header)).setText("个人主页");
        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.logError(HomepageActivity.class.getSimpleName(), "back");
                finish();
            }
        });

        // The "like" extra defaults to 0 (not liked) when absent. The id stays a string here and
        // is parsed only when loadPage builds its request.
        userId = getIntent().getStringExtra("uid");
        userName = getIntent().getStringExtra("name");
        likeState = getIntent().getIntExtra("like", 0);
        avatarUrl = getIntent().getStringExtra("avatar");
        requestManager = Glide.with(this);

        // setupViews must run before loadPage, because the response handler writes into the views
        // and adapter it creates.
        setupViews();
        loadPage(1);
    }

    private void setupViews() {
        noDataView = (TextView) findViewById(R.id.tv_no_data);
        //用户昵称
        ((TextView) findViewById(R.id.user_name)).setText(userName);
        catchCountView = (TextView) findViewById(R.id.catch_count);
        //用户头像
        ImageView avatarView = (ImageView) findViewById(R.id.avatar);
        // Resolved to pixels for the current screen density before being handed to
        // CircleTransformation.
        int avatarSize = getResources().getDimensionPixelSize(R.dimen.x4);
        GlideUtils.loadImage(requestManager, RequestOptions.bitmapTransform(new CircleTransformation(avatarSize)), avatarUrl, avatarView);

        //抓中列表
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The empty array is replaced through adapter.setItems once the first page arrives.
        adapter = new HomepageRecyclerViewAdapter(requestManager, new JSONArray());
        // Two columns, with the decoration adding x34 horizontal and x15 vertical spacing.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        int horizontalSpace = getResources().getDimensionPixelSize(R.dimen.x34);
        int verticalSpace = getResources().getDimensionPixelSize(R.dimen.x15);
        recyclerView.addItemDecoration(new GridLayoutSpacesItemDecoration(horizontalSpace, verticalSpace));
        recyclerView.setAdapter(adapter);

        //点赞
        likeImage = (ImageView) findViewById(R.id.img_like);
        likeCountView = (TextView) findViewById(R.id.like_count);
        // State 0 gives the dislike icon with grey text, and 1 gives the like icon with opaque
        // orange (255, 117, 0). Any other value leaves the layout's defaults. loadPage repeats the
        // same mapping after the server answers.
        if (likeState == 0) {
            updateLikeView(R.mipmap.dislike, Color.parseColor("#333333"));
        } else if (likeState == 1) {
            updateLikeView(R.mipmap.like, Color.argb(255, 255, 117, 0));
        }
        // The icon and the count share the same action, so either can be tapped.
        likeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLike();
            }
        });
        likeCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLike();
            }
        });
    }

    /**
     * Sets only the icon and the count's text colour. The count text itself is set by loadPage.
     */
    private void updateLikeView(int drawableRes, int textColor) {
        likeImage.setImageResource(drawableRes);
        likeCountView.setTextColor(textColor);
    }

    /**
     * likeState is not flipped locally. The new value arrives with the page reload that follows a
     * successful request.
     */
    private void toggleLike(){
        RequestParams params = new RequestParams();
        params.put("like_uid", userId);
        // State 0 sends likes/do, state 1 sends likes/undo, and any other value sends nothing.
        if (likeState == 0) {
            ApiClient.post("likes/do", params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // Only result == 1 counts as done. Page 1 is then reloaded and a LikeChangedEvent
                        // carrying the new state is posted.
                        if (response.getJSONObject("data").getInt("result") == 1) {
                            loadPage(1);
                            EventBus.getDefault().post(new LikeChangedEvent(userId, true));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (likeState == 1) {
            // Mirror of the like branch, except that the event carries false.
            ApiClient.post("likes/undo", params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        if (response.getJSONObject("data").getInt("result") == 1) {
                            loadPage(1);
                            EventBus.getDefault().post(new LikeChangedEvent(userId, false));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Every call in this class passes page 1, so each response replaces the grid rather than
     * adding to it.
     */
    private void loadPage(final int page){
        RequestParams params = new RequestParams();
        // Integer.valueOf requires the uid extra to be a decimal integer string. It is sent as a
        // number here, while toggleLike sends the same id as a string.
        params.put("uid", Integer.valueOf(userId));
        params.put("page", page);
        ApiClient.post("users/homepage", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject data = response.getJSONObject("data");
                    catchCount = data.getString("catched_count");
                    likeCount = data.getString("like_count");
                    likeCountView.setText(likeCount);
                    catchCountView.setText("共抓中" + catchCount + "次");
                    // The server's like field replaces the local state, so the icon follows the
                    // server after each toggle.
                    likeState = data.getInt("like");
                    if (likeState == 0) {
                        updateLikeView(R.mipmap.dislike, Color.parseColor("#333333"));
                    } else if (likeState == 1) {
                        updateLikeView(R.mipmap.like, Color.argb(255, 255, 117, 0));
                    }

                    // If catched_list is missing or not an array, getJSONArray throws. The adapter
                    // and empty view are then not updated, while the counts and icon set above
                    // stay applied.
                    JSONArray array = data.getJSONArray("catched_list");
                    adapter.setItems(array);
                    // An empty list shows the no-data text, and any entries hide it again.
                    if (array == null || array.length() == 0) {
                        noDataView.setVisibility(View.VISIBLE);
                    } else {
                        noDataView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

/*
 * Shows the user's catch records as a paged list loaded from users/playlist. onResume resets the
 * endless-scroll listener and reloads page 1, which replaces the adapter's data and shows or hides
 * the empty text. Scrolling toward the end calls loadPage with later page numbers, and their
 * results are appended. Tapping a row hands that record's JSON to PlayItemListener, which copies
 * selected fields into a PlayListInfo and opens ChallengeActivity with it.
 */
package com.evnerex.wawaji_android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.adapters.PlayListRecyclerViewAdapter;
import com.evnerex.wawaji_android.data.PlayListInfo;
import com.evnerex.wawaji_android.decorations.MyDividerItemDecoration;
import com.evnerex.wawaji_android.listeners.EndlessRecyclerOnScrollListener;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayListActivity extends BaseActivity {
  private RecyclerView recycler;
  private PlayListRecyclerViewAdapter adapter;
  private PlayItemListener itemListener;
  private EndlessRecyclerOnScrollListener scrollListener;
  private TextView emptyView;

  /**
   * Callback that the adapter calls on a row tap, with the raw record object for that row.
   */
  public interface PlayItemListener {
    void onItemClick(JSONObject jsonObject);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_play_list);
    ((TextView) findViewById(R.id.header)).setText("我的抓取记录");
    ((ImageView) findViewById(R.id.back_arrow)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    emptyView = (TextView) findViewById(R.id.tv_no_data);
    recycler = (RecyclerView) findViewById(R.id.recycler);
    itemListener = new PlayItemListener() {

      @Override
      public void onItemClick(JSONObject jsonObject) {
        // A missing key, including a missing nested toy object or its name or thumbnail, throws
        // JSONException, and then the tap opens nothing.
        try {
          String playid = jsonObject.getString("playid");
          String toyid = jsonObject.getString("toyid");
          String result = jsonObject.getString("result");
          String challenge = jsonObject.getString("challenge");
          String time = jsonObject.getString("time");
          String toyName = jsonObject.getJSONObject("toy").getString("name");
          String thumbnail = jsonObject.getJSONObject("toy").getString("thumbnail");
          PlayListInfo playListInfo = new PlayListInfo(playid, toyid, result, challenge, time, toyName, thumbnail);
          Intent intent = new Intent(PlayListActivity.this, ChallengeActivity.class);
          intent.putExtra("item", playListInfo);
          startActivity(intent);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };
    // Starts with an empty array; rows appear only after the page-1 request from onResume returns.
    adapter = new PlayListRecyclerViewAdapter(Glide.with(this), new JSONArray(), itemListener);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    MyDividerItemDecoration itemDecoration = new MyDividerItemDecoration(this);
    itemDecoration.setShowLastDivider(false);
    recycler.addItemDecoration(itemDecoration);
    recycler.setAdapter(adapter);
    scrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
      @Override
      public void onLoadMore(int current_page) {
        loadPage(current_page);
      }
    };
    recycler.addOnScrollListener(scrollListener);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The listener is reset before page 1 is reloaded, so paging restarts from the top each time
    // the screen returns, for example after coming back from ChallengeActivity.
    scrollListener.reset();
    loadPage(1);
  }

  /**
   * page is final so that the response callback can tell a first load from a later one.
   */
  private void loadPage(final int page) {
    RequestParams params = new RequestParams();
    params.put("page", page);
    ApiClient.post("users/playlist", params, new ApiResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
        try {
          JSONArray playlist = response.getJSONArray("data");
          // Page 1 replaces the whole list and hides the footer. A later page with rows appends
          // them and shows "加载中...", and an empty later page switches the footer to the end text.
          if (page == 1) {
            if (playlist.length() == 0) {
              emptyView.setVisibility(View.VISIBLE);
            } else {
              emptyView.setVisibility(View.GONE);
            }
            adapter.setPlayList(playlist);
            adapter.setFooterState(false, "");
          } else {
            if (playlist.length() != 0) {
              adapter.appendPlayList(playlist);
              adapter.setFooterState(true, "加载中...");
            } else {
              adapter.setFooterState(true, "我是有底线的");
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        // Tells the scroll listener that the load failed and shows a failure footer. A failed
        // page-1 load also shows this footer.
        scrollListener.onLoadFailed();
        adapter.setFooterState(true, "加载更多失败");
      }
    });
  }

}

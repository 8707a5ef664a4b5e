/*
 * Shows the user's mailbox as a paged list that loads more rows while scrolling. onCreate sets up
 * the list with an empty adapter and a scroll listener that calls loadPage with the next page
 * number, then loads page 1 directly. loadPage either replaces the adapter's mails (page 1) or
 * appends them, and sets the footer row to show loading, end-of-list or failure text.
 */
package com.evnerex.wawaji_android.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.adapters.MailListRecyclerAdapter;
import com.evnerex.wawaji_android.decorations.MyDividerItemDecoration;
import com.evnerex.wawaji_android.listeners.EndlessRecyclerOnScrollListener;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailListActivity extends BaseActivity {
	private RecyclerView recyclerView;
	private MailListRecyclerAdapter adapter;
	/**
	 * Keeps the page count for further loads; the failure handler calls its onLoadFailed.
	 */
	private EndlessRecyclerOnScrollListener scrollListener;
	private TextView noDataView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_list);

		TextView headerTextView = (TextView) findViewById(R.id.header);
		headerTextView.setText("我的信箱");

		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.noDataView = (TextView) findViewById(R.id.tv_no_data);

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Starts empty so the list can be shown before the first response arrives.
		this.adapter = new MailListRecyclerAdapter(new JSONArray());
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		this.scrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int currentPage) {
				loadPage(currentPage);
			}
		};
		this.recyclerView.addOnScrollListener(scrollListener);

		MyDividerItemDecoration itemDecoration = new MyDividerItemDecoration(this);
		// Margins are passed as dimension resource ids, not pixel values.
		itemDecoration.setLeftMargin(R.dimen.x30);
		itemDecoration.setRightMargin(R.dimen.x30);
		itemDecoration.setShowLastDivider(false);
		this.recyclerView.addItemDecoration(itemDecoration);
		this.recyclerView.setAdapter(adapter);

		// load data
		this.loadPage(1);
	}

	/**
	 * Page 1 replaces the whole list and hides the footer, and shows the no-data view when it is
	 * empty. A later page that comes back empty only sets the end-of-list footer text. For
	 * example, if page 3 returns no items, the rows already loaded stay unchanged.
	 */
	private void loadPage(int page) {
		RequestParams params = new RequestParams();
		params.put("page", page);
		ApiClient.post("users/maillist", params, new ApiResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					JSONArray data = response.getJSONArray("data");
					if (page == 1) {
						// 不是加载更多...
						if (data.length() == 0) {
							noDataView.setVisibility(View.VISIBLE);
						}
						adapter.setMails(data);
						adapter.setFooterState(false, "");
					} else {
						if (data.length() == 0) {
							adapter.setFooterState(true, "我是有底线的");
						} else {
							adapter.appendMails(data);
							adapter.setFooterState(true, "加载中...");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// handle error
				scrollListener.onLoadFailed();
				// 加载更多发生了错误
				adapter.setFooterState(true, "加载更多失败");
			}
		});
	}
}

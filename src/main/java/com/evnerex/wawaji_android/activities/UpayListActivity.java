/*
 * Shows the user's recharge records in a vertical RecyclerView with divider lines. The list is
 * filled from the "data" array returned by "orders/upaylist". The adapter starts with an empty
 * JSONArray so the list can be shown before the request finishes, and setRecords swaps in the
 * server array when it arrives. A no-data label is shown when that array is empty.
 */
package com.evnerex.wawaji_android.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.adapters.UpayListRecyclerViewAdapter;
import com.evnerex.wawaji_android.decorations.MyDividerItemDecoration;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpayListActivity extends BaseActivity {
    private TextView noDataText;
    private UpayListRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upay_list);

        TextView header = (TextView) findViewById(R.id.header);
        header.setText("温暖的记录");
        ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        noDataText = (TextView) findViewById(R.id.tv_no_data);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new MyDividerItemDecoration(this));
        // Starting with an empty array gives the adapter valid data until the response arrives.
        adapter = new UpayListRecyclerViewAdapter(Glide.with(this), new JSONArray());
        recyclerView.setAdapter(adapter);

        ApiClient.post("orders/upaylist", new RequestParams(), new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // "data" must be a JSON array. Otherwise a JSONException is caught and
                    // printed, the list stays empty, and the no-data label is not shown.
                    JSONArray records = response.getJSONArray("data");

                    // The label is only ever made visible here, never hidden again, so before a
                    // response it has whatever visibility the layout sets.
                    if (records.length() == 0) {
                        noDataText.setVisibility(View.VISIBLE);
                    }

                    // The array is passed to the adapter even when it is empty.
                    adapter.setRecords(records);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

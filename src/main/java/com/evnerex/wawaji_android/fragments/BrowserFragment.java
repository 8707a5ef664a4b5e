/*
 * Shows a vertical list of promotions fetched from the server, under a header with a title and an
 * optional back button. The arguments set the title and whether the back button appears. The list
 * starts empty, and loadPromotions fills the adapter on each view creation and on every refresh.
 * Tapping a row opens one of three activities, chosen by the row's id.
 */
package com.evnerex.wawaji_android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.InviteActivity;
import com.evnerex.wawaji_android.activities.PromotionActivity;
import com.evnerex.wawaji_android.activities.UpayInviteActivity;
import com.evnerex.wawaji_android.fragments.adapters.BrowerRecyclerViewAdapter;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 推广活动列表页面，带可选的返回按钮
 * </p>
 */
public class BrowserFragment extends BaseFragment {

    private ImageView backButton;
    private TextView titleView;

    private String url;
    private String header;
    private boolean needHeader;
    private boolean showBack;

    private Callback callback;


    private RecyclerView recyclerView;
    private BrowerRecyclerViewAdapter adapter;
    private ItemClickListener itemClickListener;

    public BrowserFragment() {
    }

    /**
     * The Bundle becomes the arguments as is; onCreate reads the keys "url", "header",
     * "need_header" and "show_back" from it.
     */
    public static BrowserFragment newInstance(Bundle extras) {
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("url");
            header = getArguments().getString("header", "");
            // The defaults chain: need_header falls back to whether header is non-empty, and
            // show_back falls back to need_header. So header "Events" with no flags shows the back
            // button, an empty header hides it, and with no arguments at all showBack stays false.
            needHeader = getArguments().getBoolean("need_header", !TextUtils.isEmpty(header));
            showBack = getArguments().getBoolean("show_back", needHeader);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browser, container, false);
        backButton = (ImageView) view.findViewById(R.id.header_back);
        titleView = (TextView) view.findViewById(R.id.header_title);
        titleView.setText(header);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Routes by the row's "id": "1" opens InviteActivity, "2" opens UpayInviteActivity with
        // the row's "bg", and any other id opens PromotionActivity with "viewurl". A missing key
        // throws before startActivity, so that tap only logs.
        itemClickListener = new ItemClickListener() {
            @Override
            public void onItemClick(JSONObject object, int position) {
                try {
                    String id = object.getString("id");
                    if ("1".equals(id)) {//邀请好友
                        Intent intent1 = new Intent(getContext(), InviteActivity.class);
                        startActivity(intent1);
                    } else if ("2".equals(id)) {
                        Intent intent1 = new Intent(getContext(), UpayInviteActivity.class);
                        intent1.putExtra("bg", object.getString("bg"));
                        startActivity(intent1);
                    } else {//其他
                        Intent intent1 = new Intent(getContext(), PromotionActivity.class);
                        intent1.putExtra("url", object.getString("viewurl"));
                        startActivity(intent1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Starts with an empty array so the view can be shown before the network reply arrives.
        adapter = new BrowerRecyclerViewAdapter(Glide.with(this), new JSONArray(), itemClickListener);
        recyclerView.setAdapter(adapter);


        if (showBack) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleBack();
                }
            });
        } else {
            backButton.setVisibility(View.GONE);
        }
        // Runs on every view creation, so returning to this fragment from the back stack reloads
        // the list.
        loadPromotions();
        return view;
    }


    @Override
    public void refresh() {
        super.refresh();
        loadPromotions();
    }

    private void loadPromotions() {
        RequestParams params = new RequestParams();
        // A banner value of 0 asks promotions/showlist for list entries; HallFragment sends 1 to
        // get its carousel entries.
        params.put("banner", 0);
        ApiClient.post("promotions/showlist", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int errCode = response.getInt("errcode");
                    // A nonzero errcode or a missing "data" leaves the items already shown in
                    // place.
                    if (errCode == 0) {
                        JSONArray array = response.getJSONArray("data");
                        adapter.setItems(array);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    public interface Callback {
    }

    /**
     * Given to the adapter in onCreateView; the implementation there uses only the JSON object,
     * not the position.
     */
    public interface ItemClickListener{
        void onItemClick(JSONObject jsonObject, int position);
    }
}

/*
 * Lists the user's won items from "users/winlist" page by page, filtered by the "exchanged" value
 * from the arguments. An endless-scroll listener asks for the next page; page 1 replaces the
 * adapter's data, later pages are appended, and the footer text shows whether more is loading, the
 * end was reached, or loading failed. Row actions open a box, exchange an item for coins after a
 * confirm dialog, or copy a tracking number on long click; a finished open or exchange resets the
 * scroll listener and reloads page 1. Each loaded page also refreshes the package cost and address
 * data that the host reads through the getters.
 */
package com.evnerex.wawaji_android.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.RequestParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.dialogs.PrizeDialog;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.data.BagListInfo;
import com.evnerex.wawaji_android.data.PackageCostInfo;
import com.evnerex.wawaji_android.fragments.adapters.BagListRecyclerViewAdapter;
import com.evnerex.wawaji_android.listeners.EndlessRecyclerOnScrollListener;
import com.evnerex.wawaji_android.views.CustomToast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BagListFragment extends BaseFragment {
    /**
     * Sent with every page request and also gates unhandled-item reports: only the list created
     * with 0 forwards them to the listener.
     */
    private int exchanged;
    private TextView emptyView;
    private OnBagStateListener listener;
    private EndlessRecyclerOnScrollListener scrollListener;
    private RequestManager requestManager;
    private BagListRecyclerViewAdapter adapter;
    /**
     * Set from each page response that carries data; null until the first such response arrives.
     */
    private JSONObject addressInfo;
    private int packageCost;
    private String packageCostUnit;
    private boolean packageCashPay;

    public static BagListFragment newInstance(int exchanged) {
        BagListFragment fragment = new BagListFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("exchanged", exchanged);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tying Glide to this fragment stops image loads with its lifecycle.
        requestManager = Glide.with(this);

        if (getArguments() != null) {
            exchanged = getArguments().getInt("exchanged");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bag_list, container, false);
        emptyView = (TextView) rootView.findViewById(R.id.tv_no_data);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        // Starts with an empty array so the list shows no rows until the first page arrives.
        adapter = new BagListRecyclerViewAdapter(this.requestManager, new JSONArray());
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        scrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                loadPage(currentPage);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        setupAdapterListeners();

        // Page 1 is requested directly; later pages come from the scroll listener's own page
        // counter.
        loadPage(1);

        return rootView;
    }

    private void setupAdapterListeners() {
        adapter.setOnEventListener(new BagListRecyclerViewAdapter.BagListEventListener() {
            @Override
            public void onOpenBox(JSONObject item) {
                try {
                    String winlistId = item.getString("playid");
                    openBox(winlistId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onExchange(JSONObject item) {
                showExchangeDialog(item);
            }

            @Override
            public void onUnhandledFound(boolean found) {
                // Lists made with another "exchanged" value return early and never report.
                if (exchanged != 0) {
                    return;
                }

                if (listener != null) {
                    listener.onStateChanged(found);
                }
            }

            @Override
            public void onItemLongClick(JSONObject item) {
                // Copies only when the item has a "package" object whose "express_company" is not
                // null; a missing "express_no" throws and nothing is copied.
                if(!item.isNull("package")) {
                    JSONObject packageInfo = item.optJSONObject("package");
                    if (packageInfo != null && !packageInfo.isNull("express_company")) {
                        try {
                            String expressNo = packageInfo.getString("express_no");
                            Activity activity = BagListFragment.this.getActivity();
                            if (activity != null) {
                                ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                if (cmb != null) {
                                    ClipData clipData = ClipData.newPlainText("Label", expressNo);
                                    cmb.setPrimaryClip(clipData);
                                    CustomToast.makeText(getContext(), "已复制单号：" + expressNo, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private void openBox(String winlistId) {
        RequestParams params = new RequestParams();
        params.put("playid", winlistId);
        // On success the response's "data" object goes straight to the prize dialog; a response
        // with no "data" throws, and the JSONException is only printed.
        ApiClient.post("plays/openbox", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject responseData = response.getJSONObject("data");
                    showOpenBoxDialog(responseData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showOpenBoxDialog(JSONObject responseData) throws JSONException {
        PrizeDialog prizeDialog = new PrizeDialog(getContext(), requestManager, responseData.getString("toy_name"), responseData.getString("toy_thumbnail"));
        prizeDialog.setOnEventListener(new PrizeDialog.OnCompleteListener() {
            @Override
            public void onComplete() {
                // The scroll listener is reset before page 1 is reloaded, so its page counter
                // starts over with the fresh list.
                scrollListener.reset();
                loadPage(1);
            }
        });
        prizeDialog.showDialog();
    }

    private void showExchangeDialog(JSONObject item) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_exchange, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(dialogView.getContext()).create();
        // The custom view is set after show(), replacing the dialog's default content.
        dialog.show();
        dialog.setContentView(dialogView);
        Window window = dialog.getWindow();
        if (window != null) {
            // A plain ColorDrawable is transparent, so only the custom layout's own background
            // shows.
            window.setBackgroundDrawable(new ColorDrawable());
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            windowParams.width = getResources().getDimensionPixelSize(R.dimen.x588);
            window.setAttributes(windowParams);
        }

        TextView ensure = (TextView) dialogView.findViewById(R.id.exchange);
        TextView message = (TextView) dialogView.findViewById(R.id.message);
        TextView cancel = (TextView) dialogView.findViewById(R.id.cancel);

        try {
            SpannableString ss = new SpannableString("确定把这个物品兑换成" + item.getJSONObject("toy").getString("exchange_coin") + "个娃娃币吗");
            // The prefix before the coin count is 10 characters long, and length-1 leaves out the
            // last character; for "exchange_coin" "50" the text is 17 characters and the span
            // [10,16) colours "50个娃娃币".
            ss.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 174, 0)), 10, ss.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            message.setText(ss);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String winlistId = item.getString("playid");
                    exchangeToy(winlistId);
                    // The dialog closes as soon as the request is sent, without waiting for the
                    // response.
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) dialog.dismiss();
            }
        });
    }

    private void exchangeToy(String winlistId) {
        RequestParams params = new RequestParams();
        params.put("playid", winlistId);
        ApiClient.post("plays/exchange", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int errcode = response.getInt("errcode");
                    // Only errcode 0 shows the success toast and reloads the list from page 1.
                    if (errcode == 0) {
                        CustomToast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
                        scrollListener.reset();
                        loadPage(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadPage(final int page) {
        RequestParams params = new RequestParams();
        params.put("page", page);
        params.put("exchanged", exchanged);
        ApiClient.post("users/winlist", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONArray list = response.getJSONObject("data").getJSONArray("winlist");

                    // An empty first page clears the adapter, shows the empty view and returns
                    // before the package and address fields are read, so those keep their earlier
                    // values.
                    if (page == 1) {
                        if (list == null || list.length() == 0) {
                            adapter.setData(new JSONArray());
                            emptyView.setVisibility(View.VISIBLE);
                            return;
                        } else {
                            emptyView.setVisibility(View.GONE);
                            adapter.setData(list);
                            adapter.setFooterState(false, "");
                        }
                    } else if (list.length() != 0) {
                        adapter.appendData(list);
                        adapter.setFooterState(true, "加载中...");
                    } else {
                        adapter.setFooterState(true, "我是有底线的");
                    }

                    // Read after the list is applied, so a missing field leaves the list shown but
                    // skips the fields after it.
                    packageCost = response.getJSONObject("data").getInt("package_cost");
                    packageCostUnit = response.getJSONObject("data").getString("package_cost_unit");
                    packageCashPay = response.getJSONObject("data").getBoolean("package_cash_pay");
                    addressInfo = response.getJSONObject("data").getJSONObject("addrinfo");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                super.onFailure(statusCode, headers, error, response);
                // The scroll listener is told the load failed, and the footer shows the failure
                // text.
                scrollListener.onLoadFailed();
                adapter.setFooterState(true, "加载更多失败");
            }
        });
    }

    public JSONObject getAddressInfo() {
        return addressInfo;
    }

    public PackageCostInfo getPackageCostInfo() {
        // Builds a new snapshot on each call; before any page has loaded it holds 0, null and
        // false.
        PackageCostInfo packageCostInfo = new PackageCostInfo();
        packageCostInfo.cost = packageCost;
        packageCostInfo.costUnit = packageCostUnit;
        packageCostInfo.cashPay = packageCashPay;
        return packageCostInfo;
    }

    public ArrayList<BagListInfo> getBagList() {
        // The selection is kept by the adapter; this fragment only passes it on.
        return this.adapter.getSelectedItems();
    }

    @Override
    public void reload() {
        super.reload();
        // scrollListener is null until onCreateView runs, so a reload before the view exists only
        // runs the base reload.
        if (scrollListener != null) {
            scrollListener.reset();
            loadPage(1);
        }
    }

    public interface OnBagStateListener {
        /**
         * Carries the flag the adapter reports about unhandled items in this list.
         */
        void onStateChanged(boolean unhandledFound);
    }

    public void setOnEventListener(OnBagStateListener listener) {
        this.listener = listener;
    }
}

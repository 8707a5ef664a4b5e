/*
 * Shows the user's won items from "users/winlist" as a paged list, and lets them exchange an item
 * for coins, copy a shipped item's tracking number, or select items for shipping. onCreate only
 * wires the views and the listener objects handed to BagListRecyclerViewAdapter. The data arrives
 * in onResume, which resets the endless-scroll listener and loads page 1; further pages are
 * fetched as the list scrolls. Each successful load also refreshes the postage cost and the saved
 * address fields. The ship button forwards those to PackageActivity after a one-item or a
 * multi-item confirmation dialog, and a completed exchange reloads the list from page 1.
 */
package com.evnerex.wawaji_android.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.adapters.BagListRecyclerViewAdapter;
import com.evnerex.wawaji_android.data.BagListInfo;
import com.evnerex.wawaji_android.listeners.EndlessRecyclerOnScrollListener;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.evnerex.wawaji_android.views.CustomToast;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BagListActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private BagListRecyclerViewAdapter adapter;
    /**
     * These callbacks are built in onCreate and given to the adapter's constructor; each one
     * routes into this activity to open the exchange dialog, set the ship button's state, or copy
     * to the clipboard.
     */
    private ExchangeListener exchangeListener;
    private ButtonStateListener buttonStateListener;
    private TextView packageButton;
    /**
     * Drives paging: onLoadMore asks for the next page, reset() is called before each page-1
     * reload, and onLoadFailed() is called when a request fails.
     */
    private EndlessRecyclerOnScrollListener scrollListener;
    private TextView noDataView;
    private CopyListener copyListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bag_list);

        TextView header = findViewById(R.id.header);
        header.setText("我的背包");
        ImageView backArrow = findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        noDataView = findViewById(R.id.tv_no_data);

        // The row's JSON object must hold toy.exchange_coin for the dialog text and playid for the
        // exchange request.
        exchangeListener = new ExchangeListener() {
            @Override
            public void onExchangeRequested(JSONObject item) {
                showExchangeDialog(item);
            }
        };

        packageButton = findViewById(R.id.tv_package);

        recyclerView = findViewById(R.id.recycler);
        // Green and clickable when canClick is true, grey and unclickable otherwise; until this is
        // first called, the layout's own state applies.
        buttonStateListener = new ButtonStateListener() {
            @Override
            public void onStateChanged(boolean canClick) {
                if (canClick) {
                    packageButton.setBackgroundResource(R.drawable.btn_bg_green);
                    packageButton.setClickable(true);
                } else {
                    packageButton.setBackgroundResource(R.drawable.btn_bg_grey);
                    packageButton.setClickable(false);
                }
            }
        };
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Pages after the first come from here; page 1 is requested directly by onResume and after
        // an exchange.
        scrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int nextPage) {
                loadWinList(nextPage);
            }
        };

        // Copies express_no only when the row has a non-null package object whose express_company
        // is non-null. A missing express_no throws JSONException, which is caught, so nothing is
        // copied and no toast appears.
        copyListener = new CopyListener() {
            @Override
            public void onCopyRequested(JSONObject item) {
                if (!item.isNull("package")) {
                    JSONObject packageJson = item.optJSONObject("package");
                    if (packageJson != null && !packageJson.isNull("express_company")) {
                        try {
                            String fontcode = packageJson.getString("express_no");
                            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            if (null != clipboardManager) {
                                // 创建普通字符型ClipData
                                ClipData mClipData = ClipData.newPlainText("Label", fontcode);
                                // 将ClipData内容放到系统剪贴板里。
                                clipboardManager.setPrimaryClip(mClipData);
                                CustomToast.makeText(BagListActivity.this, "已复制单号：" + fontcode, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        recyclerView.addOnScrollListener(scrollListener);
        // The adapter starts with an empty JSONArray; loadWinList fills it through setData and
        // appendData.
        adapter = new BagListRecyclerViewAdapter(Glide.with(this), new JSONArray(), exchangeListener, buttonStateListener, copyListener);
        recyclerView.setAdapter(adapter);

        packageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPackageClick();
            }
        });
    }

    /**
     * Chooses by selection size: none gives a toast and stops, exactly one item gets the
     * paid-postage dialog with a cancel button, and two or more get the free-postage notice, whose
     * only button ships.
     */
    private void onPackageClick() {
        ArrayList<BagListInfo> infos = adapter.getSelectedItems();
        if (infos.size() == 0) {
            CustomToast.makeText(BagListActivity.this, "请选择商品", Toast.LENGTH_SHORT).show();
            return;
        }
        if (infos.size() == 1) {
            showPostageDialog(infos);
        } else {
            showFreePostageDialog(infos);
        }
    }

    /**
     * Everything PackageActivity receives comes from fields set by the latest successful
     * loadWinList; before one arrives, the address fields are empty strings and cost is 0.
     */
    private void startPackageActivity(ArrayList<BagListInfo> infos) {
        Intent intent = new Intent(BagListActivity.this, PackageActivity.class);
        intent.putParcelableArrayListExtra("infos", infos);
        intent.putExtra("receiver", receiver);
        intent.putExtra("mobile", mobile);
        intent.putExtra("province", province);
        intent.putExtra("city", city);
        intent.putExtra("district", district);
        intent.putExtra("location", location);
        intent.putExtra("cost", packageCost);
        startActivity(intent);
    }

    private void showFreePostageDialog(final ArrayList<BagListInfo> infos) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_free_postage, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // A ColorDrawable with no colour is transparent, so only the inflated layout's own
        // background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        // Size and content are applied after show(), once the dialog window exists; the content
        // view set last replaces the alert's own layout.
        dialog.show();

        TextView confirm = dialogView.findViewById(R.id.confirm);
        TextView message = dialogView.findViewById(R.id.message);
        SpannableString spannableString = new SpannableString("已为主人免除了邮费" + packageCost + "个娃娃币哦！\n单号稍后在背包内查询。");
        // The highlight starts after the 9-character prefix and stops 14 characters before the
        // end. With packageCost 10, the 29-character text gets the span [9, 15), covering the
        // number and the coin word after it.
        spannableString.setSpan(new ForegroundColorSpan(Color.argb(0xff, 0xff, 0xae, 0)), 9, spannableString.length() - 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setText(spannableString);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shipping starts before the dialog closes, using the selection captured when the
                // dialog opened.
                startPackageActivity(infos);
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // All three dialogs in this activity use this same size, read from dimension resources.
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.y348);
        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.x588);
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setContentView(dialogView);
    }

    private void showPostageDialog(final ArrayList<BagListInfo> infos) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_postage, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        dialog.show();

        TextView confirm = dialogView.findViewById(R.id.confirm_package);
        TextView message = dialogView.findViewById(R.id.message);
        TextView cancel = dialogView.findViewById(R.id.cancel);
        SpannableString spannableString = new SpannableString("主人，一个娃娃不包邮哦，需要支付\n邮费" + packageCost + "娃娃币。确定要发货吗？");
        // Index 19 is where the cost begins, after the 16-character first line, the newline and
        // two more characters. Ending 8 before the end keeps the cost plus the three-character
        // coin word; for example, cost 10 gives a 32-character text and the span [19, 24).
        spannableString.setSpan(new ForegroundColorSpan(Color.argb(0xff, 0xff, 0xae, 0)), 19, spannableString.length() - 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setText(spannableString);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPackageActivity(infos);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.y348);
        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.x588);
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setContentView(dialogView);
    }

    /**
     * Postage in coins from the last successful winlist response, 0 until one arrives; it is shown
     * in both postage dialogs and sent to PackageActivity as "cost".
     */
    private int packageCost;

    private void showExchangeDialog(final JSONObject item) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_exchange, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        dialog.show();

        TextView exchange = dialogView.findViewById(R.id.exchange);
        TextView message = dialogView.findViewById(R.id.message);
        TextView cancel = dialogView.findViewById(R.id.cancel);
        try {
            // If toy.exchange_coin is missing, the layout's default message stays, but the dialog
            // still opens and can still exchange.
            SpannableString spannableString = new SpannableString("确定把这个物品兑换成" + item.getJSONObject("toy").getString("exchange_coin") + "个娃娃币吗");
            // The span starts after the 10-character prefix and ends before the last character.
            // For example, exchange_coin "50" gives a 17-character text and the span [10, 16),
            // covering the number and the coin word.
            spannableString.setSpan(new ForegroundColorSpan(Color.argb(0xff, 0xff, 0xae, 0)), 10, spannableString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            message.setText(spannableString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog closes only if playid was read; otherwise the exception is
                    // printed and the dialog stays open.
                    exchangeToy(item.getString("playid"));
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.y348);
        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.x588);
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setContentView(dialogView);
    }

    private void exchangeToy(String playId) {
        RequestParams params = new RequestParams();
        params.put("playid", playId);
        // Only errcode 0 triggers the toast and the reload. Calling reset() before loading page 1
        // restarts the scroll listener's paging along with the list.
        ApiClient.post("plays/exchange", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getInt("errcode") == 0) {
                        CustomToast.makeText(BagListActivity.this, "兑换成功", Toast.LENGTH_SHORT).show();
                        scrollListener.reset();
                        loadWinList(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shipping address from the last successful load's addrinfo; these start empty, and any key
     * missing from addrinfo becomes "".
     */
    private String receiver = "";
    private String mobile = "";
    private String province = "";
    private String city = "";
    private String district = "";
    private String location = "";

    /**
     * Page 1 replaces the rows and hides the footer. A later page either appends rows with a
     * loading footer or, when empty, shows the end-of-list footer. Cost and address are read after
     * the rows on every page: if package_cost is missing, both keep their old values, and if only
     * addrinfo is missing, the cost updates and the address is kept.
     */
    private void loadWinList(final int page) {
        LogUtils.logError(BagListActivity.class.getSimpleName(), "page:" + page);
        RequestParams params = new RequestParams();
        params.put("page", page);
        ApiClient.post("users/winlist", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // data.winlist is required; without it the exception skips all list, cost and
                    // address updates.
                    JSONArray array = response.getJSONObject("data").getJSONArray("winlist");
                    LogUtils.logError(BagListActivity.class.getSimpleName(), response.toString());
                    if (page == 1) {
                        // An empty bag shows the no-data text and clears the rows shown before.
                        if (array == null || array.length() == 0) {
                            noDataView.setVisibility(View.VISIBLE);
                        } else {
                            noDataView.setVisibility(View.GONE);
                        }
                        adapter.setData(array);
                        adapter.setFooterState(false, "");
                    } else {
                        if (array.length() == 0) {
                            adapter.setFooterState(true, "我是有底线的");
                        } else {
                            adapter.appendData(array);
                            adapter.setFooterState(true, "加载中...");
                        }
                    }
                    packageCost = response.getJSONObject("data").getInt("package_cost");
                    JSONObject addr = response.getJSONObject("data").getJSONObject("addrinfo");
                    LogUtils.logError(BagListActivity.class.getSimpleName(), addr.toString());
                    receiver = addr.optString("receiver", "");
                    mobile = addr.optString("mobile", "");
                    province = addr.optString("province", "");
                    city = addr.optString("city", "");
                    district = addr.optString("district", "");
                    location = addr.optString("location", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The failure is reported to the scroll listener and shown in the footer,
                // whichever page was requested.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                scrollListener.onLoadFailed();
                adapter.setFooterState(true, "加载更多失败");
            }
        });
    }

    @Override
    protected void onResume() {
        // Loading here rather than in onCreate refreshes the bag each time the screen returns to
        // the foreground, for example after shipping in PackageActivity. The reset keeps paging in
        // step with the fresh page 1.
        super.onResume();
        scrollListener.reset();
        loadWinList(1);
    }

    /**
     * Implemented in onCreate; it receives the JSON object of the row whose exchange was asked
     * for.
     */
    public interface ExchangeListener {
        void onExchangeRequested(JSONObject item);
    }

    /**
     * Implemented in onCreate; it receives whether the ship button should be enabled.
     */
    public interface ButtonStateListener {
        void onStateChanged(boolean canClick);
    }

    /**
     * Implemented in onCreate; it receives the JSON object of the row whose tracking number should
     * be copied.
     */
    public interface CopyListener {
        void onCopyRequested(JSONObject item);
    }
}

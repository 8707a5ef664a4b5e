/*
 * Shows the coin packs for sale and pays for a chosen pack with WeChat Pay or Alipay, then polls
 * the server until the order is confirmed. loadPayList fetches "orders/showlist" and fills both
 * the adapter and upayInfo. A pay click opens a dialog to pick the provider. On the Alipay path,
 * the server's order string goes to PayTask on a worker thread, and the result comes back through
 * PayHandler, which starts polling with the returned order number. On the WeChat path, the prepay
 * order number is kept in outTradeNo, and a PayResultEvent from EventBus starts polling with it.
 * startQueryTimer queries "orders/query" every two seconds and, on success, reloads the list and
 * shows a RechargeSuccessDialog.
 */
package com.evnerex.wawaji_android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.BargainActivity;
import com.evnerex.wawaji_android.activities.UpayInviteActivity;
import com.evnerex.wawaji_android.events.PayResultEvent;
import com.evnerex.wawaji_android.fragments.adapters.MyPayItemRecyclerViewAdapter;
import com.evnerex.wawaji_android.recharge.RechargeSuccessDialog;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.evnerex.wawaji_android.utils.PayResult;
import com.evnerex.wawaji_android.utils.WeChatShare;
import com.evnerex.wawaji_android.views.CustomToast;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MallCoinFragment extends BaseFragment {
    private RequestManager requestManager;
    private MyPayItemRecyclerViewAdapter adapter;
    private PayItemListener itemListener;
    /**
     * Holds the order number of the most recent WeChat prepay. It is written when "orders/prepay"
     * answers and read when the PayResultEvent arrives. A second prepay overwrites it, so only the
     * latest order gets polled. It stays empty until a prepay succeeds.
     */
    private String outTradeNo = "";
    /** The friend-pay header of the loaded list, handed to onUpayInviteClick. */
    private JSONObject upayInfo;

    /**
     * PayHandler is created in onCreate on the main thread. Its no-argument Handler constructor
     * binds it to that thread's looper, so Alipay results are handled on the main thread.
     */
    private PayHandler handler;

    public static MallCoinFragment newInstance() {
        MallCoinFragment fragment = new MallCoinFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestManager = Glide.with(this);
        this.handler = new PayHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);

        RecyclerView listView = (RecyclerView) view.findViewById(R.id.recycler);
        listView.setBackgroundColor(Color.argb(0xff, 0xec, 0xec, 0xec));

        // Set the adapter
        Context context = view.getContext();
        listView.setLayoutManager(new LinearLayoutManager(context));

        itemListener = new PayItemListener() {
            @Override
            public void onPayClick(JSONObject jsonObject) {
                showPayChoice(jsonObject);
            }

            @Override
            public void onUpayInviteClick(JSONObject jsonObject) {
                try {
                    // The list's friend-pay entry (upayinfo) gives its picture as "banner".
                    String bg = jsonObject.getString("banner");
                    Intent intent = new Intent(getContext(), UpayInviteActivity.class);
                    intent.putExtra("bg", bg);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBargainClick(JSONObject jsonObject) {
                Intent intent = new Intent(getContext(), BargainActivity.class);
                startActivity(intent);
            }
        };

        // Item clicks go to onPayClick. The friend-pay callback ignores the id it receives and
        // passes the stored upayInfo, which stays null until the first "orders/showlist" response
        // has arrived.
        adapter = new MyPayItemRecyclerViewAdapter(this.requestManager, new JSONObject(),
                item -> itemListener.onPayClick(item), id -> itemListener.onUpayInviteClick(upayInfo));
        listView.setAdapter(adapter);
        // The list is loaded each time the view is created. The fragment is attached at this
        // point, so loadPayList's activity check passes.
        this.loadPayList();
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PayResultEvent event) {
        // Only a successful WeChat result starts polling, and it polls outTradeNo as set by the
        // last prepay response. A failed result does nothing here.
        if (event.success) {
            LogUtils.logError(MallCoinFragment.class.getSimpleName(), "out_trade_no=" + this.outTradeNo);
            RequestParams params = new RequestParams();
            params.put("out_trade_no", this.outTradeNo);
            this.startQueryTimer(params);
        }
    }

    /**
     * Opens a provider choice for one pack. The custom view is set after show() because
     * AlertDialog installs its own layout when first shown and would replace a view set earlier.
     */
    private void showPayChoice(final JSONObject jsonObject) {
        View dialog_view = LayoutInflater.from(this.getActivity()).inflate(R.layout.dialog_select_pay, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(this.getActivity()).create();
        // A ColorDrawable made without a colour is transparent, so only the custom layout's own
        // background is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        dialog.show();

        View wxPay = dialog_view.findViewById(R.id.WXPay);
        View alipay = dialog_view.findViewById(R.id.alipay);

        wxPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is started before the dialog closes. Both buttons receive the same
                // pack object.
                payByWeChat(jsonObject);
                dialog.dismiss();
            }
        });
        alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payByAlipay(jsonObject);
                dialog.dismiss();
            }
        });

        setDialogSize(dialog);
        dialog.setContentView(dialog_view);
    }

    private void payByAlipay(final JSONObject jsonObject) {
        try {
            // "price" must be an integer string: "30" is sent as the number 30. The WeChat path
            // sends the same field as a string instead.
            String price = jsonObject.getString("price");
            int priceInt = Integer.valueOf(price);
            RequestParams params = new RequestParams();
            params.put("price", priceInt);
            // The server answers with a ready order string under data.orderstring, which goes
            // straight to the Alipay SDK.
            ApiClient.post("orders/alipay", params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        JSONObject data = response.getJSONObject("data");
                        String orderstring = data.getString("orderstring");
                        startAlipayPay(orderstring);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * payV2 blocks until the user finishes in Alipay, so it runs on a new thread. The result
     * reaches the main thread as message 1 through handler. If the fragment is detached when the
     * thread starts, no payment is made and no message is sent.
     */
    private void startAlipayPay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity == null) { return; }
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                LogUtils.logDebug("msp", result.toString());
                // what = 1 is the only case PayHandler handles.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Static, and holds the fragment only weakly, so a queued result does not keep a destroyed
     * fragment alive. When the fragment is gone, the message is ignored.
     */
    static class PayHandler extends Handler {
        private WeakReference<MallCoinFragment> fragmentRef;

        public PayHandler (MallCoinFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MallCoinFragment fragment = this.fragmentRef.get();
            if (fragment == null) { return; }

            switch (msg.what) {
                case 1: {
                    try {
                        // obj is the map built by startAlipayPay, which is the only sender of
                        // message 1.
                        Map<String, String> result = (Map<String, String>) msg.obj;
                        PayResult payResult = new PayResult(result);
                        String responseInfo = payResult.getResult();
                        String resultStatus = payResult.getResultStatus();
                        // Status "9000" starts server polling with the order number from the
                        // Alipay result. Any other status, including a cancel, only shows a
                        // failure toast while the fragment still has a context.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            // Only a paid result carries this object with the order number.
                            JSONObject response = new JSONObject(responseInfo);
                            // responseInfo must be JSON containing
                            // alipay_trade_app_pay_response.out_trade_no. If it is not, the
                            // JSONException is printed and no polling starts.
                            String out_trade_no = response.getJSONObject("alipay_trade_app_pay_response").getString("out_trade_no");
                            RequestParams params = new RequestParams();
                            params.put("out_trade_no", out_trade_no);
                            fragment.startQueryTimer(params);
                        } else {
                            Context context = fragment.getContext();
                            if (context == null) {return;}
                            CustomToast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    /**
     * Sets the dialog size from dimension resources, e.g. y380 for height and x588 for width. It
     * is called after show(), when the dialog window exists.
     */
    private void setDialogSize(AlertDialog dialog) {
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        int height = this.getResources().getDimensionPixelSize(R.dimen.y380);
        int width = this.getResources().getDimensionPixelSize(R.dimen.x588);
        lp.height = height;
        lp.width = width;
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus delivers PayResultEvent only between onStart and onStop. An event posted while
        // the fragment is stopped does not reach onEvent and starts no polling.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void payByWeChat(final JSONObject jsonObject) {
        try {
            // The price string is sent unchanged, unlike the integer conversion on the Alipay
            // path.
            final String price = jsonObject.getString("price");
            RequestParams params = new RequestParams();
            params.put("price", price);
            ApiClient.post("orders/prepay", params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        JSONObject data = response.getJSONObject("data");
                        // Stored before WeChat is launched, so the PayResultEvent that follows can
                        // poll this order.
                        outTradeNo = data.getString("out_trade_no");
                        LogUtils.logError("data", data.toString());
                        FragmentActivity activity = getActivity();
                        if (activity == null) { return; }
                        // Hands the whole prepay data object to WeChatShare, but only while the
                        // fragment still has an activity.
                        new WeChatShare(activity).sendWeChatPay(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the request onto the UI thread, because startQueryTimer calls this from its timer
     * thread when retries run out. It does nothing while detached.
     */
    final void loadPayList() {
        Activity activity = getActivity();
        if (activity == null) { return; }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                ApiClient.post("orders/showlist", params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            JSONObject data = response.getJSONObject("data");
                            // optJSONObject returns null when "upayinfo" is absent, so a reload
                            // without it clears the value held from earlier.
                            upayInfo = data.optJSONObject("upayinfo");
                            // The adapter receives the whole data object, not a single array.
                            adapter.setData(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    // Polls the order status every 2 seconds, at most 10 times.
    private void startQueryTimer(final RequestParams params) {
        // Each call makes its own Timer thread, with the first tick at once and then every 2000
        // ms. Ticks at 0, 2, …, 18 s send ten queries. The tick at 20 s finds retriesLeft at 0,
        // cancels the timer, and reloads the list without any toast.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            // Holds a strong reference to the fragment for as long as the timer runs.
            final MallCoinFragment fragment = MallCoinFragment.this;

            int retriesLeft = 10;

            @Override
            public void run() {
                if (this.retriesLeft <= 0) {
                    timer.cancel();
                    this.fragment.loadPayList();
                    return;
                }
                // The count drops before the query is posted, so it is 0 once the tenth query has
                // gone out. From then on, a stat-0 answer takes the failure branch, while an
                // earlier stat-0 answer just waits for the next tick.
                this.retriesLeft--;

                // Sent from the main looper, which delivers the answer; a looper of this timer
                // thread would never return from loop() and stop the polling after one query.
                new Handler(Looper.getMainLooper()).post(() ->
                ApiClient.post("orders/query", params, new ApiResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            JSONObject data = response.getJSONObject("data");
                            // Only stat 1 and stat 0 are acted on. Any other value lets polling
                            // continue.
                            int stat = data.getInt("stat");
                            LogUtils.logError(MallFragment.class.getSimpleName(), "stat:" + stat);
                            if (stat == 1) {
                                // Cancelling stops later ticks, so no further queries are sent for
                                // this order.
                                timer.cancel();
                                Context context = fragment.getContext();
                                fragment.loadPayList();
                                if (context != null) {
                                    CustomToast.makeText(fragment.getContext(), "完成交易并发放娃娃币", Toast.LENGTH_SHORT).show();
                                }

                                // The same data object is passed to the success dialog.
                                fragment.showPurchaseResult(response.getJSONObject("data"));
                            } else if (stat == 0 && retriesLeft <= 0){
                                timer.cancel();
                                Context context = fragment.getContext();
                                fragment.loadPayList();
                                if (context != null) {
                                    CustomToast.makeText(fragment.getContext(), "支付失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
            }
        }, 0, 2000);
    }

    /**
     * Builds a RechargeSuccessDialog from the query data, but only while the fragment has a
     * context, since the callback can arrive after detach.
     */
    final void showPurchaseResult(JSONObject data) {
        Context context = getContext();
        if (context == null) { return; }
        new RechargeSuccessDialog(getContext(), data);
    }

    @Override
    public void refresh() {
        this.loadPayList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.handler != null) {
            // Drops queued Alipay results so none is handled after destroy. Any timers already
            // started keep running.
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Callbacks for the rows of the pay list, each receiving the JSON object of the row clicked.
     */
    public interface PayItemListener {
        void onPayClick(JSONObject toy);
        void onUpayInviteClick(JSONObject toy);
        void onBargainClick(JSONObject toy);
    }
}

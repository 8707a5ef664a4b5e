/*
 * Builds the recharge panel. It loads the purchasable coin packages into a list, and a tap on one
 * opens a dialog offering WeChat Pay or Alipay. Either path asks the server for an order, hands it
 * to the payment SDK, and on a success result starts a PayPollTask. That task confirms the order
 * before the RechargeListener gets onRecharged. The attached flag and the EventBus registration
 * follow the root view's window attachment, and the pay-result paths act only while the view is
 * attached.
 */
package com.evnerex.wawaji_android.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.TrainGameActivity;
import com.evnerex.wawaji_android.activities.adapters.SimpleRechargeRecyclerViewAdapter;
import com.evnerex.wawaji_android.decorations.MyDividerItemDecoration;
import com.evnerex.wawaji_android.events.PayResultEvent;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleRechargeView {
    /**
     * Package-visible so PayPollCallback can check it before showing a toast.
     */
    Activity activity;
    private final View rootView;
    private final ItemSelectListener itemSelectListener;
    private final SimpleRechargeRecyclerViewAdapter adapter;

    /**
     * Receives the Alipay result on the thread that created it and turns a success into order
     * polling. It holds the view through a WeakReference so queued messages don't keep a discarded
     * view alive.
     */
    static class ResultHandler extends Handler {
        private WeakReference<SimpleRechargeView> owner;

        public ResultHandler(SimpleRechargeView v) {
            owner = new WeakReference<>(v);
        }

        @Override
        public void handleMessage(Message msg) {
            SimpleRechargeView v = owner.get();
            // Messages arriving after the view was collected or detached are ignored.
            if (v != null && v.attached) {
                switch (msg.what) {
                    case 1: {
                        // what 1 is the code startAlipay sends, with the SDK's result map as obj.
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        String resultInfo = payResult.getResult();
                        String resultStatus = payResult.getResultStatus();
                        try {
                            JSONObject resultJson = new JSONObject(resultInfo);
                            JSONObject response = resultJson.getJSONObject("alipay_trade_app_pay_response");
                            String out_trade_no = response.getString("out_trade_no");
                            // The trade number comes from the nested alipay_trade_app_pay_response
                            // object in the result text. Polling starts only when the status
                            // equals 9000.
                            if (TextUtils.equals(resultStatus, "9000")) {
                                RequestParams params = new RequestParams();
                                params.put("out_trade_no", out_trade_no);
                                v.startPolling(params);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
    }

    public interface ItemSelectListener {
        void onItemSelected(JSONObject data);
    }

    /**
     * Set by the host through setOnEventListener. onRecharged receives the data object of the
     * confirming order query, and onClose receives the close-button tap.
     */
    public interface RechargeListener {
        void onRecharged(JSONObject data);

        void onClose();
    }

    private ResultHandler handler;
    /**
     * Trade number of the latest WeChat prepay, kept until the WeChat pay result event arrives.
     */
    private String outTradeNo = "";
    /**
     * True only between attach and detach of rootView. PayPollCallback and the Alipay thread read
     * it.
     */
    boolean attached = false;

    public SimpleRechargeView(Activity activity) {
        this.activity = activity;
        // Inflated with no parent; the host places the view, and attach state follows from where
        // it goes.
        rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_simple_recharge, null, false);
        ImageView imgClose = rootView.findViewById(R.id.img_close);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener stays null until the host calls setOnEventListener.
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        itemSelectListener = new ItemSelectListener() {
            @Override
            public void onItemSelected(JSONObject data) {
                try {
                    // A JSONException from showPayDialog is printed and nothing more is done.
                    showPayDialog(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The adapter starts with no list; loadOrderList fills it when the reply comes.
        adapter = new SimpleRechargeRecyclerViewAdapter(Glide.with(rootView), null, itemSelectListener);
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        MyDividerItemDecoration decor = new MyDividerItemDecoration(this.activity);
        decor.setShowLastDivider(false);
        recyclerView.addItemDecoration(decor);
        recyclerView.setAdapter(adapter);
        loadOrderList();

        // Tying EventBus registration to attachment means PayResultEvent reaches this view only
        // while it is shown, and the view is released from the bus on detach.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                attached = true;
                EventBus.getDefault().register(SimpleRechargeView.this);
                LogUtils.logError(SimpleRechargeView.class.getSimpleName(), "attach");
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                attached = false;
                EventBus.getDefault().unregister(SimpleRechargeView.this);
                // Pending Alipay result messages are dropped on detach, so a result that was
                // queued earlier does not start polling.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                LogUtils.logError(SimpleRechargeView.class.getSimpleName(), "detach");
            }
        });

        // Bound to the looper of the thread running the constructor; handleMessage runs there.
        handler = new ResultHandler(this);
    }

    public View getView() {
        return rootView;
    }

    /**
     * Asks the server for an Alipay order string for the package's price and passes it to
     * startAlipay.
     */
    private void requestAlipayOrder(JSONObject goods) {
        try {
            // The price goes out as its text, as the WeChat path sends it, so "30.00" goes out too.
            String price = goods.getString("price");
            // 创建订单
            RequestParams params = new RequestParams();
            params.put("price", price);
            ApiClient.post("orders/alipay", params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        JSONObject data = response.getJSONObject("data");
                        final String orderString = data.getString("orderstring");
                        startAlipay(orderString);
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
     * payV2 blocks until the user leaves the Alipay UI, so it runs off the calling thread. Its
     * result map goes back through handler as message 1.
     */
    private void startAlipay(final String orderString) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // Checked on the worker thread before the SDK opens, so a closed or detached panel
                // starts no payment.
                if (activity == null || activity.isFinishing() || !attached) {
                    return;
                }
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderString, true);
                LogUtils.logVerbose("msp", result.toString());

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        // 在子线程中调起支付宝支付
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Asks the server to prepay the package's price and keeps the returned out_trade_no. The whole
     * data object goes to WeChatShare.sendWeChatPay, which maps its fields into the pay request.
     */
    private void requestWxPrepay(JSONObject goods) {
        try {
            // As on the Alipay path, the price is sent as the raw string.
            String price = goods.getString("price");
            // 创建订单
            RequestParams params = new RequestParams();
            params.put("price", price);
            ApiClient.post("orders/prepay", params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        JSONObject data = response.getJSONObject("data");
                        // Saved before the WeChat app opens, so onEvent can poll this order when
                        // the success event comes back.
                        outTradeNo = data.getString("out_trade_no");
                        LogUtils.logError("data", data.toString());
                        WeChatShare wechat = new WeChatShare(activity);
                        wechat.sendWeChatPay(data);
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
     * Runs on the main thread. Only a successful PayResultEvent starts polling, and it uses the
     * last stored outTradeNo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PayResultEvent event) {
        if (event.success) {
            LogUtils.logError(TrainGameActivity.class.getSimpleName(), "out_trade_no=" + outTradeNo);
            RequestParams params = new RequestParams();
            params.put("out_trade_no", outTradeNo);
            startPolling(params);
        }
    }

    /**
     * Shows a dialog for one package with its coin image, amount, optional description and price,
     * plus a button for each payment path. Either button starts its order request and closes the
     * dialog.
     */
    private void showPayDialog(JSONObject goods) throws JSONException {
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_select_simple_pay, null, false);
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        // A ColorDrawable with no color set is transparent, which removes the dialog window's
        // default background.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        // setContentView comes at the end, after show has let the AlertDialog install its own
        // layout, so dialogView replaces that layout.
        alertDialog.show();
        ImageView imgCoins = dialogView.findViewById(R.id.recharge_coins_image);
        TextView tvCoinLarge = dialogView.findViewById(R.id.coin_large);
        TextView tvCoinDesc = dialogView.findViewById(R.id.coin_desc);
        TextView tvPrice = dialogView.findViewById(R.id.recharge_price);
        final String coin = goods.getString("coin");
        final String price = goods.getString("price");
        String desc = goods.optString("desc", "");
        // The image is looked up by name: coin "60" selects mipmap recharge_coins_60.
        // getIdentifier returns 0 when no such resource exists.
        imgCoins.setImageResource(activity.getResources().getIdentifier("recharge_coins_" + coin, "mipmap", activity.getPackageName()));
        tvCoinLarge.setText(coin + "娃娃币");
        // optString turns an absent desc into "", so both absent and empty hide the line.
        if (TextUtils.isEmpty(desc)) {
            tvCoinDesc.setVisibility(View.GONE);
        } else {
            tvCoinDesc.setVisibility(View.VISIBLE);
            tvCoinDesc.setText(desc);
        }
        tvPrice.setText("￥" + price);
        View wxPay = dialogView.findViewById(R.id.WXPay);
        View alipay = dialogView.findViewById(R.id.alipay);
        wxPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestWxPrepay(goods);
                alertDialog.dismiss();
            }
        });
        alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAlipayOrder(goods);
                alertDialog.dismiss();
            }
        });
        setDialogSize(alertDialog);
        alertDialog.setContentView(dialogView);
    }

    private void setDialogSize(AlertDialog dialog) {
        final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.height = activity.getResources().getDimensionPixelSize(R.dimen.y552);
        params.width = activity.getResources().getDimensionPixelSize(R.dimen.x588);
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Each call makes a new Timer and task, and the first query goes out at once.
     */
    private void startPolling(RequestParams params) {
        Timer timer = new Timer();
        // 每 2 秒查询一次订单状态
        PayPollTask payPollTask = new PayPollTask(this, timer, params);
        timer.schedule(payPollTask, 0, 2000);
    }

    private void loadOrderList() {
        // Called once from the constructor; data.list in the reply becomes the adapter's package
        // list.
        ApiClient.post("orders/showlist", new RequestParams(), new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject data = response.getJSONObject("data");
                    adapter.setCoins(data.getJSONArray("list"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public void setOnEventListener(RechargeListener listener) {
        this.listener = listener;
    }

    RechargeListener listener;
}

/*
 * Shows the coin top-up list and runs payments for it. Tapping an item opens a dialog that offers
 * WeChat or Alipay. Each path asks the server for an order and hands it on for payment; a reported
 * success then starts a PayPollTask that polls the order status and reloads the list. The Alipay
 * result comes back from a background thread through PayResultHandler. A successful PayResultEvent
 * polls for the order number that the last WeChat prepay answer stored in outTradeNo. EventBus
 * registration spans onStart to onStop, so both subscribers run only while the fragment is
 * started.
 */
package com.evnerex.wawaji_android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.UpayInviteActivity;
import com.evnerex.wawaji_android.events.PayResultEvent;
import com.evnerex.wawaji_android.events.RefreshPayListEvent;
import com.evnerex.wawaji_android.fragments.adapters.MyPayItemRecyclerViewAdapter;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeFragment extends BaseFragment {

    private OnPayItemClickListener payListener;
    private OnInviteClickListener inviteListener;
    private MyPayItemRecyclerViewAdapter payItemAdapter;
    /**
     * Taken from the "show_back" argument. When true, a back arrow is shown that finishes the host
     * activity.
     */
    private boolean showBack = false;
    private RequestManager glideManager;
    /**
     * Created in onCreate on the main thread, so its messages are handled there. It holds the
     * fragment only through a weak reference.
     */
    private PayResultHandler payResultHandler;
    /**
     * The out_trade_no from the latest WeChat prepay answer. A later prepay overwrites it, so a
     * PayResultEvent polls for the most recent one.
     */
    private String outTradeNo = "";

    public RechargeFragment() {
    }

    public static RechargeFragment newInstance(Bundle bundle) {
        RechargeFragment fragment = new RechargeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Glide.with(this) ties the list's image loads to this fragment's lifecycle.
        glideManager = Glide.with(this);
        if (getArguments() != null) {
            showBack = getArguments().getBoolean("show_back", false);
        }
        payResultHandler = new PayResultHandler(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payitem_list, container, false);
        TextView header = view.findViewById(R.id.header);
        header.setText("娃娃币充值");

        ImageView backArrow = view.findViewById(R.id.back_arrow);
        if (showBack) {
            backArrow.setVisibility(View.VISIBLE);
            backArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    // The click can arrive after detachment, when there is no activity to finish.
                    if (activity == null) return;
                    activity.finish();
                }
            });
        } else {
            backArrow.setVisibility(View.GONE);
        }

        RecyclerView recyclerView = view.findViewById(R.id.list);
        Context context = view.getContext();
        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);

        payListener = new OnPayItemClickListener() {
            @Override
            public void onPayItemClick(JSONObject item) {
                showPayDialog(item);
            }
        };

        inviteListener = new OnInviteClickListener() {
            @Override
            public void onInviteClick(int id) {
                startActivity(new Intent(getContext(), UpayInviteActivity.class));
            }
        };

        // The adapter starts from an empty JSONObject and is filled when the loadPayItems request
        // below returns.
        payItemAdapter = new MyPayItemRecyclerViewAdapter(glideManager, new JSONObject(), payListener, inviteListener);
        recyclerView.setAdapter(payItemAdapter);

        // Each newly created view reloads the list from the server.
        loadPayItems();
        return view;
    }

    /**
     * Fetches orders/showlist and gives the response's data object to the adapter. It is called
     * from the main thread and also from PayPollTask on its timer thread, so the request is
     * started through runOnUiThread. With no activity the reload is dropped without notice. A
     * response lacking data leaves the list as it was.
     */
    final void loadPayItems() {
        final Activity activity = getActivity();
        if (activity == null) return;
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
                            payItemAdapter.setData(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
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
        payListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any Alipay result message still queued when the fragment is destroyed.
        if (payResultHandler != null) {
            payResultHandler.removeCallbacksAndMessages(null);
        }
    }

    public interface OnPayItemClickListener {
        void onPayItemClick(JSONObject item);
    }

    public interface OnInviteClickListener {
        void onInviteClick(int position);
    }

    /**
     * Builds the payment choice dialog. Each button starts its payment for the tapped item and
     * then closes the dialog. The custom layout is installed after show() and sizing.
     */
    private void showPayDialog(JSONObject item) {
        final View paySelector = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_pay, null, false);
        final AlertDialog selectPayDialog = new AlertDialog.Builder(getActivity()).create();
        // An empty ColorDrawable is transparent, so the window's default background is replaced
        // and only the inflated layout draws.
        selectPayDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        selectPayDialog.show();
        View WXPay = paySelector.findViewById(R.id.WXPay);
        View alipay = paySelector.findViewById(R.id.alipay);
        WXPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithWechat(item);
                selectPayDialog.dismiss();
            }
        });

        alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithAlipay(item);
                selectPayDialog.dismiss();
            }
        });
        setDialogSize(selectPayDialog);
        selectPayDialog.setContentView(paySelector);
    }

    /**
     * The price is sent as its text, as payWithWechat sends it, so "0.5" goes out too.
     */
    private void payWithAlipay(JSONObject item) {
        try {
            // A missing price throws JSONException before any request is sent, so the tap has no
            // effect.
            String price = item.getString("price");
            RequestParams params = new RequestParams();
            params.put("price", price);
            ApiClient.post("orders/alipay", params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        JSONObject data = response.getJSONObject("data");
                        String orderString = data.getString("orderstring");
                        // The server's order string goes unchanged to the SDK call in alipayPay.
                        alipayPay(orderString);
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
     * 支付宝支付业务
     */
    private void alipayPay(final String orderInfo) {
        // payV2 blocks until the user leaves the Alipay screen, so it runs on its own thread. The
        // result map travels back to the main thread as a message through payResultHandler.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                // If the activity is gone by the time the thread runs, no payment screen opens and
                // no message is sent.
                if (activity == null) return;
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                LogUtils.logVerbose("msp", result.toString());
                Message msg = new Message();
                // 1 is the only case PayResultHandler acts on.
                msg.what = 1;
                msg.obj = result;
                payResultHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Sets the dialog window's height and width in pixels from dimension resources.
     */
    private void setDialogSize(AlertDialog dialog) {
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.height = (int) getResources().getDimensionPixelSize(R.dimen.y380);
        params.width = (int) getResources().getDimensionPixelSize(R.dimen.x588);
        dialog.getWindow().setAttributes(params);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration covers only the started state, so the two @Subscribe methods below run only
        // between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Asks orders/prepay for a WeChat order at the item's price. It keeps the answer's
     * out_trade_no for the later PayResultEvent and passes the whole data object to
     * WeChatShare.sendWeChatPay. The order number is stored even when the activity is gone and no
     * payment starts.
     */
    private void payWithWechat(JSONObject item) {
        try {
            String price = item.getString("price");
            RequestParams params = new RequestParams();
            params.put("price", price);
            ApiClient.post("orders/prepay", params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        JSONObject data = response.getJSONObject("data");
                        outTradeNo = data.getString("out_trade_no");
                        LogUtils.logError("data", data.toString());
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        WeChatShare wxShare = new WeChatShare(activity);
                        wxShare.sendWeChatPay(data);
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
     * Delivered on the main thread. It reloads the list whatever the event carries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshPayListEvent event) {
        loadPayItems();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PayResultEvent event) {
        // Only a successful result starts polling. A failed one is ignored here without a toast.
        if (event.success) {
            LogUtils.logError(RechargeFragment.class.getSimpleName(), "out_trade_no=" + outTradeNo);
            RequestParams params = new RequestParams();
            params.put("out_trade_no", outTradeNo);
            startPolling(params);
        }
    }

    /**
     * Each call creates its own Timer and task, so two successes start two independent pollers,
     * each with ten attempts. The first query goes out at once, then one every 2000 ms. The Timer
     * is never stored here, so only the task or its PollQueryHandler can cancel it.
     */
    private void startPolling(RequestParams params) {
        Timer t = new Timer();
        PayPollTask payPollTask = new PayPollTask(RechargeFragment.this, t, params);
        t.schedule(payPollTask, 0, 2000);//延时0s执行,每两秒执行一次;
    }

    /**
     * Handles Alipay results on the main thread. The weak reference lets a destroyed fragment be
     * collected while a payment thread still holds the handler; once it is cleared, the message is
     * dropped.
     */
    static class PayResultHandler extends Handler {

        private WeakReference<RechargeFragment> fragmentRef;

        public PayResultHandler(RechargeFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RechargeFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            switch (msg.what) {
                case 1: {
                    try {
                        // msg.obj is the Map returned by payV2, and this cast is unchecked.
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        String resultInfo = payResult.getResult();
                        String resultStatus = payResult.getResultStatus();

                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            // On success, the result text is parsed as JSON, and
                            // alipay_trade_app_pay_response.out_trade_no names the order to poll.
                            // Any missing key is caught below, and then no polling starts.
                            JSONObject response = new JSONObject(resultInfo);
                            JSONObject alipayResponse = response.getJSONObject("alipay_trade_app_pay_response");
                            String outTradeNo = alipayResponse.getString("out_trade_no");
                            RequestParams params = new RequestParams();
                            params.put("out_trade_no", outTradeNo);
                            fragment.startPolling(params);
                        } else {
                            // 判断resultStatus 为非“9000”则代表可能支付失败
                            Context context = fragment.getContext();
                            // A detached fragment has no context, so the failure toast is skipped.
                            if (context == null) return;
                            CustomToast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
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

/*
 * Shows dialog_bargain at once with the price and coin text, and makes each pay button send a
 * request on its own path with orderid and price. The reply's data decides the payment: the WeChat
 * path hands data to WeChatShare, and the Alipay path runs the SDK on a new thread with
 * data.orderstring. The dialog does not listen for the outcome itself. Only a call to handleEvent
 * from outside dismisses it and calls onCut, and that method does not inspect the event.
 */
package com.evnerex.wawaji_android.activities.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.events.RefreshEvent;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.PayResult;
import com.evnerex.wawaji_android.utils.WeChatShare;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Pays the bargain order at its cut price for its coins, by WeChat or Alipay. A paid Alipay order posts a
 * RefreshEvent (a paid WeChat one comes back as a PayResultEvent); the screen hands it back (handleEvent), which closes
 * the dialog and reports the cut order done.
 */
public class BargainDialog {
    private final Activity activity;
    /**
     * Both are sent unchanged in every pay request; price is also shown in the message.
     */
    private final String orderId, price;
    private final AlertDialog dialog;
    private OnCutListener listener;

    public BargainDialog(Activity activity, String orderId, String price, String coin) {
        this.activity = activity;
        this.orderId = orderId;
        this.price = price;
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_bargain, null, false);
        ((TextView) view.findViewById(R.id.message)).setText("支付" + price + "元，获得" + coin + "娃娃币");
        dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        dialog.setContentView(view);
        // Each button only picks the path, and that path alone decides which payment pay starts.
        view.findViewById(R.id.WXPay).setOnClickListener(v -> pay("orders/cutprepay"));
        view.findViewById(R.id.alipay).setOnClickListener(v -> pay("orders/cutalipay"));
    }

    public void setOnEventListener(OnCutListener listener) {
        this.listener = listener;
    }

    public void handleEvent(RefreshEvent event) {
        dialog.dismiss();
        // Runs for any RefreshEvent handed in, whichever payment posted it.
        if (listener != null) listener.onCut();
    }

    private void pay(final String path) {
        RequestParams params = new RequestParams();
        params.put("orderid", orderId);
        params.put("price", price);
        ApiClient.post(path, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject data = response.getJSONObject("data");
                    // The branch compares path strings, so any path other than orderscutprepay
                    // goes down the Alipay branch.
                    if (path.equals("orders/cutprepay")) {
                        new WeChatShare(activity).sendWeChatPay(data);
                    } else {
                        final String orderString = data.getString("orderstring");
                        // payV2 blocks until the user leaves the Alipay screen, so it runs off the
                        // main thread. The true argument asks the SDK to show its loading view.
                        new Thread(() -> {
                            PayResult result = new PayResult(new PayTask(activity).payV2(orderString, true));
                            // Only a result status of "9000" posts the RefreshEvent. Any other
                            // status posts nothing and leaves the dialog open.
                            if (TextUtils.equals(result.getResultStatus(), "9000")) {
                                // Posted from the worker thread; EventBus delivers it on whichever
                                // thread mode the subscriber declares.
                                EventBus.getDefault().post(new RefreshEvent());
                            }
                        }).start();
                    }
                } catch (JSONException e) {
                    // A reply without data, or an Alipay reply without orderstring, is only logged
                    // and nothing is paid.
                    e.printStackTrace();
                }
            }
        });
    }

    public interface OnCutListener {
        void onCut();
    }
}

// Stand-in for the Alipay app-pay SDK's PayTask. It answers at once, as the pay app would on return: "6001" (the user
// cancelled, unpaid) with an empty result, unless a test has called setPaid(true); then "9000" with the pay response
// naming the order's out_trade_no, read from the order string (biz_content JSON or a plain parameter).
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static boolean paid = false;

    public PayTask(Activity activity) {
    }

    /** For tests: whether the next payments are paid. */
    public static void setPaid(boolean paid) {
        PayTask.paid = paid;
    }

    /**
     * showLoading is ignored and nothing is shown; the answer comes at once, whereas the SDK's
     * payV2 blocks until the pay app returns.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (!paid) {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户中途取消");
            return result;
        }
        try {
            // The result holds no sign or sign_type field, which the SDK's result carries beside
            // the response.
            JSONObject response = new JSONObject().put("code", "10000").put("msg", "Success")
                    .put("out_trade_no", outTradeNo(orderInfo));
            result.put("resultStatus", "9000");
            result.put("result", new JSONObject().put("alipay_trade_app_pay_response", response).toString());
            result.put("memo", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static String outTradeNo(String orderInfo) throws JSONException {
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (key.equals("out_trade_no")) {
                return value;
            }
            if (key.equals("biz_content")) {
                return new JSONObject(value).optString("out_trade_no");
            }
        }
        return "";
    }
}

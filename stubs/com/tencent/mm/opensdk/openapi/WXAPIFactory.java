// Stand-in for the WeChat OpenSDK's factory. The API it makes plays the WeChat app: a request is answered by starting
// the app's own <package>.wxapi.WXEntryActivity (sign-in, share) or .wxapi.WXPayEntryActivity (pay) with the answer in
// the intent, and handleIntent turns that intent into the answer for onResp. It plays one WeChat account: sign-in
// answers a fresh code, the account's name, a dot, then a part made from the request's time and state; a share
// succeeds; a pay answers "cancelled by the user" (unpaid) unless a test has called setPaid(true). It reports the
// WeChat app installed unless a test has called setInstalled(false).
package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {
    /** The WeChat account signed in on the phone. */
    private static final String ACCOUNT = "wxid_player";
    private static boolean paid = false;
    private static boolean installed = true;
    private static BaseReq lastReq;

    /**
     * The appId and checkSignature arguments are ignored here, unlike the OpenSDK, which uses the
     * app id to identify the app to WeChat and can check WeChat's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context);
    }

    /** For tests: whether the next pay requests are paid. */
    public static void setPaid(boolean paid) {
        WXAPIFactory.paid = paid;
    }

    /** For tests: whether the WeChat app is on the phone. */
    public static void setInstalled(boolean installed) {
        WXAPIFactory.installed = installed;
    }

    /** For tests: the last request that the app sent to WeChat. */
    public static BaseReq getLastReq() {
        return lastReq;
    }

    private static class Api implements IWXAPI {
        private static final String TYPE = "wxapi_type", ERR_CODE = "wxapi_errcode", TRANSACTION = "wxapi_transaction",
                CODE = "wxapi_code", STATE = "wxapi_state", PREPAY_ID = "wxapi_prepayid";
        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            // Always true in this stub, even after setInstalled(false), whereas the OpenSDK's
            // registerApp returns false when WeChat is not installed.
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return installed;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // This stub answers every request and returns true, even after setInstalled(false) and
            // without checking the request's fields; the OpenSDK returns false in those cases.
            lastReq = req;
            String pkg = context.getPackageName();
            Intent answer = new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(TYPE, req.getType()).putExtra(TRANSACTION, req.transaction);
            if (req instanceof PayReq) {
                answer.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXPayEntryActivity"))
                        .putExtra(ERR_CODE, paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL)
                        .putExtra(PREPAY_ID, ((PayReq) req).prepayId);
            } else {
                answer.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity")).putExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
            }
            if (req instanceof SendAuth.Req) {
                String state = ((SendAuth.Req) req).state;
                answer.putExtra(STATE, state).putExtra(CODE, ACCOUNT + "." + Long.toHexString(System.currentTimeMillis())
                        + Integer.toHexString(String.valueOf(state).hashCode()));
            }
            context.startActivity(answer);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            BaseResp resp;
            switch (intent.getIntExtra(TYPE, 0)) {
                case SendAuth.TYPE:
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(CODE);
                    auth.state = intent.getStringExtra(STATE);
                    resp = auth;
                    break;
                case SendMessageToWX.TYPE:
                    resp = new SendMessageToWX.Resp();
                    break;
                case PayReq.TYPE:
                    PayResp pay = new PayResp();
                    pay.prepayId = intent.getStringExtra(PREPAY_ID);
                    resp = pay;
                    break;
                default:
                    return false;
            }
            resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
            resp.transaction = intent.getStringExtra(TRANSACTION);
            handler.onResp(resp);
            return true;
        }
    }
}

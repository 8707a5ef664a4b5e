/*
 * Default handler for API replies. For a JSON object it logs the body and checks errcode: a
 * nonzero code logs errcode and errdesc, and 4104 or 1001 also log the user out. A failure shows a
 * toast. Subclasses call super first, so this check runs before their own parsing.
 */
package com.evnerex.wawaji_android.utils;

import com.evnerex.wawaji_android.activities.MainActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseHandler extends JsonHttpResponseHandler {
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
        LogUtils.logInfo("web", response.toString());
        try {
            // A reply without errcode throws JSONException, which is caught below, so no logout
            // happens for it.
            int errcode = response.getInt("errcode");
            if (errcode != 0) {
                String errdesc = response.getString("errdesc");
                LogUtils.logError(ApiResponseHandler.class.getSimpleName(), "errcode:" + errcode+"\n"+"errdesc:"+errdesc);

                if (errcode == 4104 || errcode == 1001) {
                    MainActivity.logout();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        super.onFailure(statusCode, headers, throwable, response);
        MainActivity.showToast("网络请求失败");
    }
}

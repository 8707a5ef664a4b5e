/*
 * Sends the app's API requests through the shared async client. A relative path is prefixed with
 * the API host, and the URL then passes through apiUrl for an optional host override. Device, app,
 * version and token fields are added, and the body goes out as JSON. The log helpers reuse this
 * path, and small helpers build the appid/appver query string and read version and build details.
 */
package com.evnerex.wawaji_android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;

import com.evnerex.wawaji_android.BaseApplication;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ApiClient extends BaseHttp {
    public static void post(String url, RequestParams params, ApiResponseHandler responseHandler) {
        httpClient.post(toAbsoluteUrl(url), addCommonParams(params), responseHandler);
    }

    private static String toAbsoluteUrl(String url) {
        if (url.startsWith("http")) {
            return apiUrl(url);
        } else {
            return apiUrl("https://api.clawgame.example/" + url);
        }
    }

    public static void postRegisterLog(JSONObject errdetail, String errinfo) {
        // Builds the common fields itself, with no token, and posts straight through httpClient
        // rather than post, so addCommonParams is not applied here.
        RequestParams params = new RequestParams();
        Context context = BaseApplication.getAppContext();
        params.put("devid", DeviceUtils.getDeviceId(context));
        params.put("devtype", "2");
        params.put("appid", "com.evnerex.wawaji_android");
        params.put("appver", getAppVersion(context));

        params.put("errcode", "5001");
        params.put("errinfo", errinfo);
        params.put("errdetail", errdetail.toString());

        params.setUseJsonStreamer(true);
        httpClient.post(toAbsoluteUrl("system/registerlog"), params, new ApiResponseHandler());
    }

    public static void postErrorLog(JSONObject errdetail, String errinfo) {
        // Error logs are crash logs sent with the fixed code 5000.
        postCrashLog("5000", errdetail, errinfo);
    }

    public static void postCrashLog(String errcode, JSONObject errdetail, String errinfo) {
        RequestParams params = new RequestParams();
        params.put("errcode", errcode);
        params.put("errinfo", errinfo);
        params.put("errdetail", errdetail.toString());

        post("system/crashlog", params, new ApiResponseHandler());
    }

    /**
     * Adds to and returns the caller's params object. The token is read from preferences on each
     * call, so a newly stored token is used on the next request.
     */
    private static RequestParams addCommonParams(RequestParams params) {
        Context context = BaseApplication.getAppContext();
        params.put("devid", DeviceUtils.getDeviceId(context));
        params.put("devtype", "2");
        params.put("appid", "com.evnerex.wawaji_android");
        params.put("appver", getAppVersion(context));
        params.put("token", PreferenceHelper.getString(context, "token"));

        // Makes the client send the fields as a JSON body instead of form fields.
        params.setUseJsonStreamer(true);
        return params;
    }

    public static String getCommonQuery() {
        return "appid=com.evnerex.wawaji_android&appver=" + getAppVersion(BaseApplication.getAppContext());
    }

    @NonNull
    public static String appendCommonQuery(String url) {
        return (Uri.parse(url).getQueryParameterNames().size() > 0 ? url + "&" + getCommonQuery() : url + "?" + getCommonQuery());
    }

    public static String getAppVersion(Context context) {
        String appVersion;
        PackageManager pm = context.getPackageManager();
        try {
            // The versionCode is returned as text, e.g. 105 becomes "105". If the package can't be
            // found, the value falls back to "100".
            appVersion = "" + pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "100";
        }
        return appVersion;
    }

    public static String getBrand() {
        // Null build fields become "unknown" so callers never get null.
        return Build.BRAND == null ? "unknown" : Build.BRAND;
    }

    public static String getDevice() {
        return Build.DEVICE == null ? "unknown" : Build.DEVICE;
    }
}

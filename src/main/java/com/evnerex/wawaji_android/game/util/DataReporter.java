package com.evnerex.wawaji_android.game.util;

import android.util.Log;

import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.core.ILiveLoginManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据上报工具
 */

public class DataReporter {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private static DataReporter instance;
    private final String TAG = "TXDataReport";
    /**
     * The base comes from the wawaji.api system property, with a built-in default when it is
     * unset, and the report path is appended.
     */
    private final String LOG_URL = System.getProperty("wawaji.api", "http://203.0.113.10:8099/") + "wawaji_android/logreport";
    private OkHttpClient httpClient = null;
    private String webUrl = "";
    private String playId = "";
    private int roomId = 0;
    /**
     * Read once in the constructor, so every record carries the app id ILiveSDK had when the
     * reporter was first used.
     */
    private int appId;

    public static DataReporter getInstance() {
        if (instance == null) {
            instance = new DataReporter();
        }
        return instance;
    }

    private DataReporter() {
        appId = ILiveSDK.getInstance().getAppId();
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    public void setPlayInfo(String webUrl, String playId) {
        this.webUrl = webUrl;
        this.playId = playId;
    }


    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public void info(String key, int value, String msg) {
        send(key, value, msg, "I");
    }

    public void error(String key, int value, String msg) {
        send(key, value, msg, "E");
    }

    public void send(final String key, final int value, final String msg, final String level) {

        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("appid", appId);
            // Looked up on each send, unlike appId, so records follow the currently logged-in
            // user.
            paramObject.put("userid", ILiveLoginManager.getInstance().getMyUserId());
            paramObject.put("roomid", roomId);
            paramObject.put("weburl", webUrl);
            paramObject.put("log_key", key);
            paramObject.put("log_value", value);
            paramObject.put("log_msg", msg);
            paramObject.put("time", System.currentTimeMillis());
            paramObject.put("log_level", level);
            paramObject.put("playid",playId);
        } catch (JSONException e) {
            // A failing put skips the fields after it, but the partial record is still sent.
            e.printStackTrace();
        }
        String json = paramObject.toString();

        RequestBody postBody = RequestBody.create(JSON_MEDIA_TYPE, json);
        Request request = new Request.Builder()
                .url(LOG_URL)
                .header("Connection", "Keep-Alive")
                .post(postBody)
                .build();

        // enqueue returns at once and runs the call on OkHttp's dispatcher threads, using the 5
        // second timeouts and connection-failure retry configured in the constructor.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure: " + key);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "onResponse: " + key + "|" + response.body().string());
            }
        });
    }
}

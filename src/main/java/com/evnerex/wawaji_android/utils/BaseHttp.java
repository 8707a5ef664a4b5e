package com.evnerex.wawaji_android.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;


/**
 * One static client shared by send and every ApiClient request.
 */
public class BaseHttp {
    protected static AsyncHttpClient httpClient = new AsyncHttpClient();

    public static void send(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        httpClient.post(apiUrl(url), params, responseHandler);
    }

    /**
     * With the system property wawaji.api set (e.g. "http://127.0.0.1:8080/"), the two API hosts are
     * replaced by it and the path is kept; unset, the URL stands.
     */
    static String apiUrl(String url) {
        String api = System.getProperty("wawaji.api");
        return api == null ? url : url.replaceFirst("^https://api\\.(clawgame|prizegame)\\.example/", api);
    }
}

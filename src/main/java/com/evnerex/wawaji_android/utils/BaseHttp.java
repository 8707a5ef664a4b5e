package com.evnerex.wawaji_android.utils;

import com.a.a.a.a_2;
import com.a.a.a.c_2;
import com.a.a.a.p;

/**
 * One static client shared by send and every ApiClient request.
 */
public class BaseHttp {
    protected static a_2 httpClient = new a_2();

    public static void send(String url, p params, c_2 responseHandler) {
        httpClient.a(apiUrl(url), params, responseHandler);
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

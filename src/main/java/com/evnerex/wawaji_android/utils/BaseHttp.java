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
        httpClient.a(url, params, responseHandler);
    }
}

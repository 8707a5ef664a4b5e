// Stands in for the shrunk name of loopj JsonHttpResponseHandler (android-async-http 1.4.9):
// a(int, e_2[], JSONObject) is onSuccess and a(int, e_2[], Throwable, JSONObject) is onFailure.
// The real callbacks hand on to them, so a subclass may override either name.
package com.a.a.a;

import com.loopj.android.http.JsonHttpResponseHandler;

import b.a.a.a.e_2;
import cz.msebera.android.httpclient.Header;
import org.json.JSONObject;

public class h extends JsonHttpResponseHandler implements c_2 {
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        a(statusCode, wrap(headers), response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        a(statusCode, wrap(headers), throwable, errorResponse);
    }

    public void a(int statusCode, e_2[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
    }

    public void a(int statusCode, e_2[] headers, Throwable throwable, JSONObject errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
    }

    private static e_2[] wrap(Header[] headers) {
        if (headers == null) {
            return null;
        }
        e_2[] wrapped = new e_2[headers.length];
        for (int n = 0; n < headers.length; n++) {
            wrapped[n] = new e_2(headers[n]);
        }
        return wrapped;
    }
}

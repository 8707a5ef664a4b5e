// Stand-in for the small okhttp helper library's OkHttpUtils (written with its shrunk name com.d.a.a.a_2): d() starts
// a GET, .a(url) sets the url, .a() builds and .b(callback) runs it on okhttp 3 in the background; the callback hears
// the outcome on the main thread.
package com.d.a.a;

import android.os.Handler;
import android.os.Looper;

import com.d.a.a.b.b_2;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.e_2;

public class a_2 {
    private static final OkHttpClient client = new OkHttpClient();

    /** get(). */
    public static GetBuilder d() {
        return new GetBuilder();
    }

    public static class GetBuilder {
        private String url;

        /** url(). */
        public GetBuilder a(String url) {
            this.url = url;
            return this;
        }

        /** build(). */
        public RequestCall a() {
            return new RequestCall(new Request.Builder().url(url).build());
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        /** execute(). */
        public void b(final b_2 callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> callback.a(new e_2(call), e, 0));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("request failed, response code " + response.code());
                        }
                        final File file = callback.saveFile(response, 0);
                        main.post(() -> callback.a(file, 0));
                    } catch (IOException e) {
                        main.post(() -> callback.a(new e_2(call), e, 0));
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}

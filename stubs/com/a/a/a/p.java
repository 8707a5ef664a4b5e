// Stands in for the shrunk name of loopj RequestParams (android-async-http 1.4.9); put and
// setUseJsonStreamer are the real ones.
package com.a.a.a;

import com.loopj.android.http.RequestParams;

public class p extends RequestParams {
}

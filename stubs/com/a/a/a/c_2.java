// Stands in for the shrunk name of loopj ResponseHandlerInterface (android-async-http 1.4.9).
package com.a.a.a;

import com.loopj.android.http.ResponseHandlerInterface;

public interface c_2 extends ResponseHandlerInterface {
}

// Stands in for the shrunk name of okhttp's Call (3.12): wraps a real call.
package okhttp3;

import java.io.IOException;

import okio.Timeout;

public class e_2 implements Call {
    private final Call call;

    public e_2(Call call) {
        this.call = call;
    }

    @Override
    public Request request() {
        return call.request();
    }

    @Override
    public Response execute() throws IOException {
        return call.execute();
    }

    @Override
    public void enqueue(Callback responseCallback) {
        call.enqueue(responseCallback);
    }

    @Override
    public void cancel() {
        call.cancel();
    }

    @Override
    public boolean isExecuted() {
        return call.isExecuted();
    }

    @Override
    public boolean isCanceled() {
        return call.isCanceled();
    }

    @Override
    public Timeout timeout() {
        return call.timeout();
    }

    @Override
    public e_2 clone() {
        return new e_2(call.clone());
    }
}

// Stands in for the shrunk name of okhttp's Call (3.12): wraps a real call.
package okhttp3;

public class e_2 {
    private final Call call;

    public e_2(Call call) {
        this.call = call;
    }
}

// Stands in for the shrunk name of AndPermission's Rationale (com.yanzhenjie:permission 1.1.2): wraps the real one.
package com.yanzhenjie.permission;

public class h implements Rationale {
    private final Rationale rationale;

    public h(Rationale rationale) {
        this.rationale = rationale;
    }

    @Override
    public void resume() {
        rationale.resume();
    }

    @Override
    public void cancel() {
        rationale.cancel();
    }
}

// Stands in for the shrunk name of AndPermission (com.yanzhenjie:permission 1.1.2): a(activity) is with, and the
// request it returns names requestCode, permission, rationale and callback a(...) and start b(); a(context, rationale)
// is rationaleDialog, whose a() is show.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    public static RequestChain a(Activity activity) {
        return new RequestChain(AndPermission.with(activity));
    }

    public static DialogChain a(Context context, Rationale rationale) {
        return new DialogChain(AndPermission.rationaleDialog(context, rationale));
    }

    /** AndPermission's Request under its shrunk member names. */
    public static final class RequestChain {
        private final Request request;

        RequestChain(Request request) {
            this.request = request;
        }

        public RequestChain a(int requestCode) {
            request.requestCode(requestCode);
            return this;
        }

        public RequestChain a(String[]... permissions) {
            request.permission(permissions);
            return this;
        }

        public RequestChain a(RationaleListener listener) {
            request.rationale(listener);
            return this;
        }

        public RequestChain a(PermissionListener callback) {
            request.callback(callback);
            return this;
        }

        public void b() {
            request.start();
        }
    }

    /** AndPermission's RationaleDialog under its shrunk member name. */
    public static final class DialogChain {
        private final RationaleDialog dialog;

        DialogChain(RationaleDialog dialog) {
            this.dialog = dialog;
        }

        public void a() {
            dialog.show();
        }
    }
}

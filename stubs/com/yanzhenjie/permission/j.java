// Stands in for the shrunk name of AndPermission's RationaleListener (com.yanzhenjie:permission 1.1.2):
// a(requestCode, rationale) is showRequestPermissionRationale.
package com.yanzhenjie.permission;

public abstract class j implements RationaleListener {
    public abstract void a(int requestCode, h rationale);

    @Override
    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
        a(requestCode, new h(rationale));
    }
}

// Stands in for the shrunk name of AndPermission's PermissionListener (com.yanzhenjie:permission 1.1.2):
// a(...) is onSucceed and b(...) onFailed.
package com.yanzhenjie.permission;

import java.util.List;

public abstract class e_2 implements PermissionListener {
    public abstract void a(int requestCode, List<String> grantPermissions);

    public abstract void b(int requestCode, List<String> deniedPermissions);

    @Override
    public void onSucceed(int requestCode, List<String> grantPermissions) {
        a(requestCode, grantPermissions);
    }

    @Override
    public void onFailed(int requestCode, List<String> deniedPermissions) {
        b(requestCode, deniedPermissions);
    }
}

// Stands in for the shrunk name of Glide (4.8.0): a(activity/fragment) is with, and the RequestManager it returns is
// a j (see GeneratedAppGlideModuleImpl).
package com.bumptech.glide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public final class c_2 {
    private c_2() {
    }

    public static j a(FragmentActivity activity) {
        return (j) Glide.with(activity);
    }

    public static j a(Fragment fragment) {
        return (j) Glide.with(fragment);
    }
}

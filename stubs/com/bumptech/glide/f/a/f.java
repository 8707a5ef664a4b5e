// Stands in for the shrunk name of Glide's SimpleTarget (4.8.0): a(resource, transition) is onResourceReady.
package com.bumptech.glide.f.a;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.f.b.b_2;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public abstract class f<Z> extends SimpleTarget<Z> {
    public abstract void a(@NonNull Z resource, @Nullable b_2<? super Z> transition);

    @Override
    public void onResourceReady(@NonNull Z resource, @Nullable Transition<? super Z> transition) {
        a(resource, transition == null ? null : new b_2<>(transition));
    }
}

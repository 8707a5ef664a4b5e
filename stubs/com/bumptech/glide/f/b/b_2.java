// Stands in for the shrunk name of Glide's Transition (4.8.0): wraps the real transition.
package com.bumptech.glide.f.b;

import com.bumptech.glide.request.transition.Transition;

public class b_2<R> implements Transition<R> {
    private final Transition<? super R> transition;

    public b_2(Transition<? super R> transition) {
        this.transition = transition;
    }

    @Override
    public boolean transition(R current, ViewAdapter adapter) {
        return transition.transition(current, adapter);
    }
}

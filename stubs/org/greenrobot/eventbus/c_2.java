// Stands in for the shrunk name of EventBus (3.1.1): a() is getDefault, and on it a(o) register, b(o) unregister,
// c(o) post. It wraps the real default bus, so both names reach the same subscribers.
package org.greenrobot.eventbus;

public final class c_2 {
    private final EventBus eventBus;

    private c_2(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public static c_2 a() {
        return new c_2(EventBus.getDefault());
    }

    public void a(Object subscriber) {
        eventBus.register(subscriber);
    }

    public void b(Object subscriber) {
        eventBus.unregister(subscriber);
    }

    public void c(Object event) {
        eventBus.post(event);
    }
}

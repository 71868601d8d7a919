/*
 * Stand-in for the app's bundled copy of the EventBus library: hands every call on to
 * de.greenrobot.event.EventBus 2.4.0. Subscribers have public void onEvent(Object), which
 * receives each posted event on the posting thread.
 */
package com.external.eventbus;

public class EventBus {
    private static final EventBus DEFAULT = new EventBus(de.greenrobot.event.EventBus.getDefault());

    private final de.greenrobot.event.EventBus bus;

    private EventBus(de.greenrobot.event.EventBus bus) {
        this.bus = bus;
    }

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public void post(Object event) {
        bus.post(event);
    }
}

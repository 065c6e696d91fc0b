/*
 * Keeps one process-wide map from event id to subscribers; post looks up the bean's id and calls
 * each subscriber synchronously in registration order, and a bean whose id has no subscribers is
 * dropped.
 */
package com.baidu.eventbus.lib;

import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers a posted bean, on the posting thread, to each subscriber registered for its id.
 */
public final class EventBus {
    private static final EventBus DEFAULT = new EventBus();
    private final Map<Integer, List<ISubscriber>> subscribers = new ConcurrentHashMap<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void register(int id, ISubscriber subscriber) {
        // computeIfAbsent creates each id's list atomically; copy-on-write lets a post iterate a
        // snapshot while registrations add to the list.
        subscribers.computeIfAbsent(id, key -> new CopyOnWriteArrayList<>()).add(subscriber);
    }

    public void post(IBean bean) {
        List<ISubscriber> list = subscribers.get(bean.getId());
        if (list != null) {
            for (ISubscriber subscriber : list) {
                subscriber.onEvent(bean);
            }
        }
    }

    public interface IBean {
        int getId();

        Bundle getData();
    }

    public interface ISubscriber {
        void onEvent(IBean bean);
    }
}

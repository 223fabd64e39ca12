// Stand-in for the game client's API (dev.xdark.clientapi): events, one bus per event class.
package dev.xdark.clientapi.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface Event {
    static <T extends Event> EventBus<T> bus(Class<T> type) {
        return Bus.of(type);
    }
}

final class Bus<T extends Event> implements EventBus<T> {
    private static final Map<Class<?>, Bus<?>> BUSES = new HashMap<>();
    private final List<Handler<T>> handlers = new ArrayList<>();

    @SuppressWarnings("unchecked")
    static synchronized <T extends Event> Bus<T> of(Class<T> type) {
        return (Bus<T>) BUSES.computeIfAbsent(type, k -> new Bus<>());
    }

    @Override
    public synchronized void register(Listener listener, Function1<? super T, Unit> handler, int priority) {
        int i = 0;
        while (i < handlers.size() && handlers.get(i).priority >= priority) i++;
        handlers.add(i, new Handler<>(listener, handler, priority));
    }

    @Override
    public synchronized void unregisterAll(Listener listener) {
        handlers.removeIf(h -> h.listener == listener);
    }

    @Override
    public T post(T event) {
        List<Handler<T>> now;
        synchronized (this) {
            now = new ArrayList<>(handlers);
        }
        for (Handler<T> h : now) h.handler.invoke(event);
        return event;
    }

    private static final class Handler<T> {
        final Listener listener;
        final Function1<? super T, Unit> handler;
        final int priority;

        Handler(Listener listener, Function1<? super T, Unit> handler, int priority) {
            this.listener = listener;
            this.handler = handler;
            this.priority = priority;
        }
    }
}

// Stand-in for the game client's API (dev.xdark.clientapi): the handlers of one event class.
package dev.xdark.clientapi.event;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface EventBus<T extends Event> {
    /** higher priority runs first */
    void register(Listener listener, Function1<? super T, Unit> handler, int priority);

    void unregisterAll(Listener listener);

    T post(T event);
}

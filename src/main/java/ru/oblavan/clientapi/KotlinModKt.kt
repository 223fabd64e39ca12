/*
 * Top-level helpers that subscribe lambdas to event buses without needing a mod subclass.
 */
package ru.oblavan.clientapi

import dev.xdark.clientapi.event.Event
import dev.xdark.clientapi.event.EventBus
import dev.xdark.clientapi.event.Listener

/**
 * The default listener is read at each call from KotlinModHolder.mod, which a KotlinMod sets in
 * its constructor.
 */
inline fun <reified T : Event> EventBus<T>.register(listener: Listener = KotlinModHolder.mod.listener, priority: Int = 1, noinline handler: (T) -> Unit) =
    register(listener, handler, priority)

/**
 * The reified type picks the bus.
 */
inline fun <reified T : Event> registerHandler(listener: Listener = KotlinModHolder.mod.listener, priority: Int = 1, noinline handler: (T) -> Unit) =
    Event.bus(T::class.java).register(listener, handler, priority)

/*
 * Base class for mods that records itself as the shared mod instance and wraps event-bus
 * subscription in Kotlin lambdas tied to its listener.
 */
package ru.oblavan.clientapi

import dev.xdark.clientapi.event.Event
import dev.xdark.clientapi.event.network.PluginMessage

import io.netty.buffer.ByteBuf

abstract class KotlinMod : JavaMod() {

    init {
        // Set during construction, so the top-level helpers' default listener comes from the most
        // recently constructed mod.
        KotlinModHolder.mod = this
    }

    inline fun <reified T : Event> registerHandler(priority: Int = 1, noinline handler: (T) -> Unit) {
        Event.bus(T::class.java).register(listener, handler, priority)
    }

    fun registerChannel(channel: String, priority: Int = 1, handler: (ByteBuf) -> Unit) {
        // Subscribes to every PluginMessage and forwards the payload only when the channel name
        // matches exactly.
        Event.bus(PluginMessage::class.java).register(listener, {
            if (it.channel == channel) {
                handler(it.data)
            }
        }, priority)
    }

}

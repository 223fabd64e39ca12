package ru.oblavan.clientapi

import dev.xdark.clientapi.ClientApi
import dev.xdark.clientapi.entry.ModMain
import dev.xdark.clientapi.event.Event
import dev.xdark.clientapi.event.Listener
import dev.xdark.clientapi.event.input.KeyPress
import dev.xdark.clientapi.event.input.MouseMove
import dev.xdark.clientapi.event.input.MousePress
import dev.xdark.clientapi.event.input.MouseRelease
import dev.xdark.clientapi.event.network.PluginMessage
import dev.xdark.clientapi.event.render.RenderTickPost

/**
 * The host's entry: keeps the api and the listener every handler of the mod is registered with.
 */
abstract class JavaMod : ModMain {

    val listener = Listener()

    override fun load(api: ClientApi) {
        clientApi = api
        start()
    }

    abstract fun start()

    override fun unload() {
        // The buses of every event the mod listens to; unregistering drops all its handlers.
        listOf(
            PluginMessage::class.java, RenderTickPost::class.java, MouseMove::class.java,
            MousePress::class.java, MouseRelease::class.java, KeyPress::class.java
        ).forEach { Event.bus(it).unregisterAll(listener) }
    }

    companion object {
        lateinit var clientApi: ClientApi
    }
}

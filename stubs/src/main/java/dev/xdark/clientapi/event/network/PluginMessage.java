// Stand-in for the game client's API (dev.xdark.clientapi): a plugin message from the game server.
package dev.xdark.clientapi.event.network;

import dev.xdark.clientapi.event.Event;
import io.netty.buffer.ByteBuf;

public class PluginMessage implements Event {
    private final String channel;
    private final ByteBuf data;

    public PluginMessage(String channel, ByteBuf data) {
        this.channel = channel;
        this.data = data;
    }

    public String getChannel() { return channel; }

    public ByteBuf getData() { return data; }
}

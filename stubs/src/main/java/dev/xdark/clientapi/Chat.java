// Stand-in for the game client's API (dev.xdark.clientapi): sending chat messages and commands.
package dev.xdark.clientapi;

public interface Chat {
    void sendChatMessage(String msg);
}

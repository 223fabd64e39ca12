// Stand-in for the game client's API (dev.xdark.clientapi): the owner of registered handlers.
package dev.xdark.clientapi.event;

public final class Listener {
}

// Stand-in for the game client's API (dev.xdark.clientapi): one per frame, after the game drew.
package dev.xdark.clientapi.event.render;

import dev.xdark.clientapi.event.Event;

public class RenderTickPost implements Event {
}
